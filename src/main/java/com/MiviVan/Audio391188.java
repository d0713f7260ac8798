/*
 * Presents an audio playlist in a RecyclerView, drives playback through a bound AudioService and
 * tracks per-track download and playback state through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Audio391188_PlaylistManager, a started
 * service, to load or expand it. That result comes back as a local broadcast that replaces the
 * playlist field and hands it to the audio service. onStart binds both services and registers
 * three local broadcast receivers; onStop saves an expandable playlist, unbinds the services and
 * unregisters the receivers, so UI updates flow only while the activity is started. The playlist
 * field, audioService, statusText and the pending-permission pair are shared by the receivers,
 * click handlers and dialog code, and shuffle and repeat choices persist in shared preferences.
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
import android.text.format.DateUtils;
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
 * Implements the click listener for the transport and mode buttons plus the row-click and row
 * context-menu callbacks of PlaylistAdapter, so the activity itself receives button, row click and
 * long-press events.
 */
public class Audio391188
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /*===============================
     * Declarations
     *=============================*/

    // constants

    private final static int DLG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog. The progress dialog (3) is shown while track details are
     * fetched, and showTrackInfo swaps it for the result dialog (2). onCreateDialog builds both
     * and onPrepareDialog fills them.
     */
    private final static int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each added item uses its group to select the action in
     * onContextItemSelected and its item id to carry the playlist position of the row, so the
     * handler reads the track index back from getItemId.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_SHOW_NOTIFICATION = 11;
    private final static int MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private final static int MENU_GROUP_CANCEL_CACHE = 13;
    private final static int MENU_GROUP_PLAY_FROM_PLAYLIST = 14;
    private final static int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private final static int MENU_GROUP_PAUSE_TRACK = 16;
    private final static int MENU_GROUP_STOP_TRACK = 17;
    private final static int MENU_GROUP_REWIND_TRACK = 18;
    private final static int MENU_GROUP_DELETE_CACHE_FILE = 19;

    /**
     * Request codes for the runtime storage-permission request. onRequestPermissionsResult and
     * applyWithStoragePermission map each one to a RingtoneManager type (ringtone, notification,
     * alarm), and permissionRequestCode keeps the chosen code while a request is in flight.
     */
    private final static int REQUEST_CODE_RINGTONE = 1;
    private final static int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * One day in milliseconds, sent as the maximum-age extra of a LOAD request. onCreate passes 0
     * instead when track-info state is being restored, and onRestart passes this value when the
     * manager reports a saved list.
     */
    private final static long RELOAD_INTERVAL = DateUtils.DAY_IN_MILLIS;

    // fields

    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the color as unresolved. onCreate fills it from ThemeHelper.getThemeColor, and both
     * share paths pass it to ThemeHelper.getDisplayName when building their fallback text.
     */
    int defaultColor = -1;
    private int mToolbarColor; // the current toolbar bar color

    private static boolean sFirstLaunch = true;
    /**
     * Pending sound request, -1 when none: the request code and the playlist position of the
     * chosen row. requestWriteSettingsPermission and applyWithStoragePermission set them, they
     * survive the trip to the system settings screen or permission prompt, and they are reset to
     * -1 after the result, a refusal or a cancel.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * message instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the transport controls and mode indicators. These initial values stand until
     * applyThemeColors derives both from the toolbar theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as onStart
     * calls bindService, so onStart doesn't bind again while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification sound, alarm sound and share menu entries and for
     * the share action. The context menu checks them when adding entries, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleVisible = false; // title visibility flag (used by blink controller)
    /**
     * Created on the thread that constructs the activity, the main thread, so posts from the
     * track-info callbacks run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1; // current display rotation
    /**
     * -1 means no request. It is read from the "AutoPlayTrack" extra only on a fresh start, then
     * consumed and reset by onServiceConnected or refreshList, whichever first sees both a
     * playlist and a bound service.
     */
    private int autoPlayTrack = -1; // the requested track to be played
    /**
     * Replaced by the manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the service's
     * own instance when onServiceConnected finds the two lists equal.
     */
    private Playlist playlist; // the current playlist for this activity
    private AudioService audioService;
    private SeekBar seekBar; // current position seeker
    private TextView currentTimeView; // current play position text view
    private TextView totalTimeView; // total play time text view
    private TextView trackTitleView; // the current track title text view
    private ImageButton playButton; // playback play button
    private ImageButton pauseButton; // playback pause button
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Null until the cache connection is up. The download, delete and play-after-download menu
     * actions fall back to starting AudioCacheService with a one-shot intent while it is null.
     * Cancel does nothing without it, and rewind skips its cache update without it.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop. The task checks isCancelled in its loops and skips the
     * redraw once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and they are unregistered and nulled in onStop. Each start/stop cycle therefore registers
     * each receiver once.
     */
    private AudioServiceReceiver audioReceiver;

    private CacheLoadTask pendingAdLoader;
    /**
     * Held only when the options menu keeps the refresh item (refreshNeeded).
     * start/stopRefreshAnimation expand or collapse its action view, and progressPending carries a
     * start request until the menu exists.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance; // is the activity retaining instance across configuration changes?

    /**
     * Connection to AudioCacheService. The binder is a ServiceBinder whose serviceReference yields
     * the service instance.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder. The null checks on audioService below cover a null
            // from serviceReference.get().
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            final String cacheFilename = "audio_cache.dat";

            // The shared "audio_cache.dat" store is selected first, and then mergeAndDelete is
            // given this activity's own cache file name.
            audioCacheService.selectFile(cacheFilename);
            audioCacheService.mergeAndDelete("Audio391188_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clears pendingAdLoader along with the bound flag.
            pendingAdLoader = null;
        }
    };
    private boolean playlistExpandable;
    /**
     * Each tick of the blinker sets the current-time text (not the title view) to the visibility
     * held in titleVisible and then inverts the flag, so successive ticks alternate visible and
     * invisible. It is started when playback is paused and stopped by stopTitleBlink. Ticks before
     * currentTimeView has been looked up do nothing.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the activity's
     * playlist with the service's, runs any pending play request and redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls show the service
            // state, or the stopped state when the reference is null, as soon as the binding
            // completes.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // blink the time text while paused
                final AudioService.PlaybackState state = audioService.getPlaybackState();

                // Reattaching to a paused track restarts the blinking time text that the Paused
                // broadcast would otherwise have started.
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // There are three outcomes. If the service has no list or an empty one, it takes
                // ours. If it holds an equal list, we adopt its instance and point the adapter at
                // it, so rows show its current track and states. If it plays a different list,
                // that list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // if there's no service playlist, set our playlist as the service's playlist

                    audioService.setPlaylist(playlist);

                    // startPosition is reset to 0 and autostart is switched off each time a list
                    // is handed over here. The playTrack calls below pick the track.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // use the service's playlist when it matches ours
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter;
                    adapter = (PlaylistAdapter)listView.getAdapter();

                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack wins over playFirstPending, and both are cleared either way. For
                // example, a launch intent with AutoPlayTrack = 3 plays track 3 as soon as the
                // service connects, provided a playlist exists. Unlike refreshList, this path
                // plays without checking whether the service is already playing.
                if (autoPlayTrack >= 0)
                {
                    // play the track from intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    // play the first track
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // set the indicators in case the service alters them before playlist is loaded
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The indicators are redrawn after the binding because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Text of the track-info dialog. showTrackInfo sets these fields and onPrepareDialog copies
     * them into the views. onSaveInstanceState and onCreate carry them, together with the scroll
     * offset, across configuration changes.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // these are here just to save state across config changes
    AudioItem pendingItem;
    /**
     * The running fetch (AssetInfoTask, StreamInfoTask or StreamInfoTask2). It is cancelled when
     * the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose metadata fetch ended with error code -3 or -1. isNewUrl compares
     * against it, so a repeat request for that URL opens the dialog with empty metadata straight
     * away. It is kept in instance state.
     */
    volatile String lastBadUrl;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved in
     * instance state. Comparing it with the no_track string tells the receivers and
     * refreshPlaybackUi whether a real title is on screen.
     */
    private String statusText;
    private boolean playFirstPending; // should we start playing the first track when service is bound?
    /**
     * Set in onCreate. The receivers, click handlers and playTrack call getAdapter on it without a
     * null check, so they depend on onCreate having run.
     */
    protected RecyclerView listView;
    /**
     * Inflated by onCreateDialog for DLG_TRACK_INFO and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    View trackInfoView;
    private boolean progressPending; // should we start the progress animation for the action item?
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays. onCreate sets it for
     * expandable playlists, and it is kept in instance state.
     */
    private boolean refreshNeeded; // whether the refresh action is shown
    /**
     * Flag to tell our dialog preparation code that we have to display the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and current-time text, then reposts itself on the seek bar only if isPlaying is still
     * true, so the loop ends by itself on pause or stop. A position of -1 shows "0:00" and hands
     * -1 to setProgress, which ProgressBar clamps to its minimum. Nothing runs without a service
     * or while seekBar is null, for example after onStop clears it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;

            if (Audio391188.this.seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    Audio391188.this.seekBar.setProgress(position);

                    final String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
                else
                {
                    Audio391188.this.seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    Audio391188.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /*===============================
     * Nested Classes
     *=============================*/

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and, when the audio service is bound, with what it is playing. doInBackground returns a
     * Boolean telling whether any record changed, and onPostExecute redraws the list only then.
     * The activity field must be set before execute, because doInBackground reads it immediately.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Object, Object>
    {
        Audio391188 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) return changed;

            // Preference values are read once per pass. With caching disabled, every file is
            // treated as absent, which clears flags and resets downloaded records below.
            final boolean cachingEnabled = CachePreferences.isCacheEnabled();
            final boolean downloadWhenAutoShuffling = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                // when a playlist is playing, synchronize its audio items with the cache service
                // and start downloading any queued item

                final boolean listMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem cur;

                // The service's current item counts only when the service plays this same list.
                // Otherwise AudioItem.empty() is compared, so a row counts as current only if
                // isSameAs matches that empty item.
                if (listMatches)
                {
                    cur = activity.audioService.getCurrentItem();
                }
                else
                {
                    cur = AudioItem.empty();
                }

                final int size = activity.playlist.size();

                // Stops between items once cancelled; onPostExecute then skips the redraw.
                for (int pos = 0; (pos < size) && ! isCancelled(); pos++)
                {
                    final AudioItem item = activity.playlist.getItem(pos);

                    if (item == null) continue;

                    // Cache records are keyed by the item's URI.
                    final String key = item.uri;
                    CacheItem cacheItem;
                    final boolean curEquals = item.isSameAs(cur);

                    // if in cache, update for status, filepath and playback state
                    if (activity.audioCacheService.containsItem(key))
                    {
                        cacheItem = activity.audioCacheService.getItem(key);

                        // A pinned record whose file is gone, or whose caching is off, loses its
                        // flag. An unpinned DOWNLOADED record gets the flag set when its file
                        // exists and falls back to NONE when it doesn't. For example, a downloaded
                        // track deleted from storage goes from DOWNLOADED to NONE here, and its
                        // row redraws.
                        if (cacheItem.pinned)
                        {
                            // if cached file was deleted, cancel the flag
                            boolean cached = cachingEnabled &&
                                             activity.isFileCached(cacheItem.fileName);

                            if (! cached)
                            {
                                // the external cache file is missing or not accessible (ie the cache is off)
                                activity.audioCacheService.setItemFlag(key, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // if cached file is missing, update for the playlist item
                            boolean cached = cachingEnabled &&
                                             activity.isFileCached(cacheItem.fileName);

                            if (cached)
                            {
                                // the external cache file is present and accessible
                                activity.audioCacheService.setItemFlag(key, true);
                            }
                            else
                            {
                                // the external cache file is missing or not accessible (ie the cache is off)
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }

                            // Set for both outcomes, so any unpinned DOWNLOADED record triggers a
                            // redraw even when its file is still there.
                            changed = true;
                        }

                        // synchronize cache item state with audio service state

                        final CacheItem.CacheState itemState = cacheItem.state;

                        // With auto-download on, a QUEUED record has its download requested. Live
                        // streams and items that are not downloadable stay queued.
                        if (downloadWhenAutoShuffling && itemState == CacheItem.CacheState.QUEUED)
                        {
                            // download is requested, but download hasn't begun yet;
                            // live streams are never cached
                            if (item.isDownloadable() && !item.type.isLive())
                            {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        }
                        else if ((itemState == CacheItem.CacheState.PLAYING ||
                                  itemState == CacheItem.CacheState.STREAMING) &&
                                 (!listMatches || !curEquals))
                        {
                            // the item is no longer the one the service is playing
                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                            // A record still marked PLAYING or STREAMING for a track the service
                            // isn't playing becomes STOPPED, and the change forces a redraw.
                            changed = true;
                        }
                    }

                    // The service's current track is marked last, after the demotion above, which
                    // skips it because curEquals is true. It becomes STREAMING or PLAYING while
                    // playing and PAUSED while paused, and is left unchanged while stopped. This
                    // runs whether or not the track had a cache record.
                    if (listMatches && curEquals)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            // if item is current and we're playing, mark as streaming or playing
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            // if item is current and we're paused, mark as paused
                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // if there is no service, update the states from cache state

                final int size = activity.playlist.size();

                // Without an audio service only the file checks run, and playback states are left
                // as they are.
                for (int pos = 0; (pos < size) && ! isCancelled(); pos++)
                {
                    final AudioItem item = activity.playlist.getItem(pos);

                    if (item == null) continue;

                    final String key = item.uri;
                    CacheItem cacheItem;

                    // if in cache, update for status and filepath
                    if (activity.audioCacheService.containsItem(key))
                    {
                        cacheItem = activity.audioCacheService.getItem(key);

                        if (cacheItem.pinned)
                        {
                            // if cached file was deleted, cancel the flag
                            final boolean cached = cachingEnabled &&
                                                   activity.isFileCached(cacheItem.fileName);

                            if (! cached)
                            {
                                // the external cache file is missing or not accessible (ie the cache is off)
                                activity.audioCacheService.setItemFlag(key, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // if cached file is missing, update for the playlist item
                            final boolean cached = cachingEnabled &&
                                                   activity.isFileCached(cacheItem.fileName);

                            if (cached)
                            {
                                // the external cache file is present and accessible
                                activity.audioCacheService.setItemFlag(key, true);
                            }
                            else
                            {
                                // the external cache file is missing or not accessible (ie the cache is off)
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the boxed flag from doInBackground; the cancel test comes first.
            Boolean changed = (Boolean)result;

            if (isCancelled() || ! changed) return;

            // redraw the list when any changes were made

            if (activity.listView != null)
            {
                RecyclerView.Adapter adapter;
                adapter = activity.listView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so a different list playing in the background
     * leaves these controls untouched.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) return;

            // The state extra must hold the exact name of a PlaybackState constant, because
            // PlaybackState.valueOf throws for an unknown name and for null.
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the service's title, switches to the pause button, stops
                    // blinking and resets the position display to 0:00 before any progress
                    // arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and buttons and blanks the title unless it
                    // already shows the no_track text, so a stop leaves either that text or an
                    // empty title.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing calls refreshPlaybackUi to reload the duration, position and
                        // title and to repost progressUpdater, which stops itself whenever
                        // playback isn't running.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        // Paused brings back the play button and starts the blinking time text.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter;
                adapter = listView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the seek bar and time text between progressUpdater
                // ticks.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped and the title is not no_track becomes an empty title. For
                // example, if the service is stopped with "Song A" on screen and "Song B" arrives,
                // the title is set to "".
                String text = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.MiviVan.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                final String message = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");

                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the playlist
     * field and is pushed to the adapter and the service. A list that can't be loaded starts an
     * expansion from resources, and expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        // This receiver handles all the playlist related broadcasts from the playlist manager.

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Playlist loadedPlaylist;
            Playlist.RepeatMode previousRepeatMode;
            Playlist.ShuffleMode previousShuffleMode;

            if ("com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True only when the service is bound and either holds no list or holds a list
                // equal to the current one. It is computed before the field is replaced, so it
                // compares against the list shown until now. With no service bound it is false,
                // and the setPlaylist call below is skipped.
                final boolean listMatchesService =
                    ! (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    ! audioService.getPlaylist().isSameAs(playlist)));

                // The current modes are read before the field is replaced and written onto the
                // loaded list, so it keeps the user's shuffle and repeat settings rather than
                // those it was stored with.
                previousRepeatMode = getRepeatMode();
                previousShuffleMode = getShuffleMode();
                loadedPlaylist = Audio391188_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // Syncing the service first lets the loaded list pick up the service's current
                    // index and playback state before the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // The loaded list is saved back with the modes and index just applied.
                    savePlaylist();

                    // When the service was on this same list, or had none, it is switched to the
                    // new instance with a start position of 0.
                    if (listMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // blink the time text while paused
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        final AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED minus the save, because the expand request
                // already asks the manager to save after expanding.
                final boolean listMatchesService =
                    ! (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    ! audioService.getPlaylist().isSameAs(playlist)));

                previousRepeatMode = getRepeatMode();
                previousShuffleMode = getShuffleMode();
                loadedPlaylist = Audio391188_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    if (listMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.MiviVan.Audio391188.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra(
                        "com.MiviVan.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The extra must name a PlaylistStatus constant exactly, or valueOf throws.
                    // Only ERROR_EXPANDING is acted on.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /*===============================
     * Overridden Methods
     *=============================*/

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for one row. Each entry's item id is the row position, which
        // onContextItemSelected reads back as the track index. The track-info entry is added only
        // for a real item, and the ringtone entry also needs hasTelephony. An invalid position
        // leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem currentItem;
            currentItem = playlist.getItem(position);

            if (currentItem != null)
            {
                menu.setHeaderTitle(currentItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio391188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the system write-settings screen opened by
        // requestWriteSettingsPermission. The result code is ignored and the permission is checked
        // again. If it is granted and a request is still pending, the flow continues to the
        // storage-permission step; otherwise the pending request is dropped. super receives the
        // result either way.
        if (requestCode == 50)
        {
            // MANAGE_WRITE_SETTINGS permission handler for Android >= 23 (M)

            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingItemPosition != -1)
                {
                    applyWithStoragePermission(permissionRequestCode, pendingItemPosition);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands the activity's playlist to the service and sends the play action with the
            // playlist's current index, or 0 without a playlist, so it also takes over a service
            // that was playing another list. Nothing happens until the service is bound.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    int track = 0;

                    if (playlist != null)
                    {
                        track = playlist.getCurrentIndex();
                    }

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.MiviVan.extra.TRACK_INDEX", track);
                    intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop only send the service's action intents; the UI changes when the
                // state broadcast comes back.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, prev and next go to the service. Otherwise
                // they only move the playlist's current index and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter;
                    adapter = listView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter;
                    adapter = listView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // toggle shuffle mode on or off

                Playlist.ShuffleMode mode = getShuffleMode();
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL. setShuffleMode then applies, persists and toasts the choice.
                String toastText = null;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, toastText);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode leaves
                // everything as it is.
                Playlist.RepeatMode mode = getRepeatMode();
                String toastText = null;

                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(mode, toastText);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items with id -1 go straight to the base class. Otherwise the group selects the action
        // and getItemId is reused as the playlist position.
        int id = item.getItemId();

        if (id != -1)
        {
            id = item.getGroupId();

            switch (id)
            {
                // Assigning a sound is a chain. Without write-settings access the user is sent to
                // the system screen first, and onActivityResult picks up from there. Next,
                // applyWithStoragePermission checks storage access, and finally setRingtone runs
                // with the stored position. The alarm, notification and ringtone cases differ only
                // in their flag and request code.
                case MENU_GROUP_ALARM_SOUND:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyWithStoragePermission(REQUEST_CODE_ALARM_SOUND, item.getItemId());
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, item.getItemId());
                        }
                    }

                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyWithStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, item.getItemId());
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, item.getItemId());
                        }
                    }

                    break;
                }
                case MENU_GROUP_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyWithStoragePermission(REQUEST_CODE_RINGTONE, item.getItemId());
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, item.getItemId());
                        }
                    }

                    break;
                }
                // Shares a text/plain message built by buildTrackLabel for the long-pressed track.
                // A null item or a missing playlist shows an error toast instead.
                case MENU_GROUP_SHARE:
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(item.getItemId());

                            if (audioItem != null)
                            {
                                String text = buildTrackLabel(audioItem);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                            ThemeHelper.getDisplayName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                // Stores the item and shows the progress dialog. onPrepareDialog sees pendingItem
                // and starts the fetch, which ends in showTrackInfo or in the dialog listener.
                case MENU_GROUP_TRACK_INFO:
                {
                    int currentSel = item.getItemId();

                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(currentSel);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }
                case MENU_GROUP_PLAY_FROM_PLAYLIST:
                case MENU_GROUP_PLAY_FROM_CACHE:
                {
                    // Both play entries start the long-pressed track through playTrack.
                    playTrack(item.getItemId());

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                case MENU_GROUP_PAUSE_TRACK:
                {
                    // Pause, stop and rewind act on the service only when the long-pressed row is
                    // the current row of the list the service is playing.
                    if (audioService != null && playlist != null)
                    {
                        int clickPos = item.getItemId();
                        boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistMatch && playlist.isCurrentIndex(clickPos))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }

                    break;
                }
                case MENU_GROUP_STOP_TRACK:
                {
                    if (audioService != null && playlist != null)
                    {
                        int clickPos = item.getItemId();
                        boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistMatch && playlist.isCurrentIndex(clickPos))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }

                    break;
                }
                // Rewind seeks the service to 0 for the current track. For any track it also sets
                // the cache record's value for the track's URI to 0 when the cache service is
                // bound, then redraws.
                case MENU_GROUP_REWIND_TRACK:
                {
                    if (audioService != null && playlist != null)
                    {
                        int clickPos = item.getItemId();
                        boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistMatch && playlist.isCurrentIndex(clickPos))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemValue(playlist.getUri(clickPos), 0);
                            }

                            RecyclerView.Adapter adapter;
                            adapter = listView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getUri(clickPos), 0);

                            RecyclerView.Adapter adapter;
                            adapter = listView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case MENU_GROUP_DELETE_CACHE_FILE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(item.getItemId());

                        if (audioItem != null)
                        {
                            // Without a bound cache service, a one-shot DELETE intent carrying the
                            // URI starts the service to do the deletion; otherwise the bound
                            // service deletes directly.
                            if (audioCacheService == null)
                            {
                                // one time call
                                Intent intent = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }
                case MENU_GROUP_DOWNLOAD_AUDIO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(item.getItemId());

                        if (audioItem != null)
                        {
                            // Live streams and items that are not downloadable are skipped.
                            // AUTOPLAY false keeps the download from starting playback.
                            if (audioItem.isDownloadable() && ! audioItem.type.isLive())
                            {
                                if (audioCacheService == null)
                                {
                                    // one time call
                                    Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                        }
                    }

                    break;
                }
                case MENU_GROUP_CANCEL_CACHE:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(item.getItemId());

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                case MENU_GROUP_SHOW_NOTIFICATION:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(item.getItemId());

                        // Downloads the track and asks for it to play afterwards. The play intent
                        // names the track index, playlist id, manager prefix and title, and it
                        // carries a second PendingIntent that reloads the playlist file. Both
                        // PendingIntents take request codes from IdGenerator.next. The platform
                        // matches PendingIntents by request code plus intent, ignoring extras, so
                        // distinct codes keep these extras from being folded into an earlier
                        // PendingIntent.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive())
                        {
                            int notificationId = IdGenerator.next();
                            Playlist currentPlaylist;
                            currentPlaylist = playlist;
                            String title = audioItem.title;

                            // create intent to be used in notification or new UI

                            PendingIntent playloadPending = null;
                            Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this,
                                    AudioService.class);

                            playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", item.getItemId());
                            playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio391188_PlaylistManager.getPackagePrefix());

                            if (title != null && ! title.isEmpty())
                            {
                                playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                            }

                            Intent loadIntent;
                            loadIntent = Audio391188_PlaylistManager.createLoadIntent(Audio391188.this,
                                    "Audio391188_playlist.json");

                            PendingIntent loadPending;
                            int requestCode = IdGenerator.next();
                            loadPending = PendingIntent.getService(Audio391188.this,
                                    requestCode, loadIntent, 0);

                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                    loadPending);

                            playloadPending = PendingIntent.getService(this, notificationId,
                                    playIntent, 0);

                            if (playloadPending != null)
                            {
                                // With no bound cache service, the download request and the play
                                // PendingIntent travel in a one-shot DOWNLOAD intent; otherwise
                                // downloadAudio takes the same PendingIntent directly.
                                if (audioCacheService == null)
                                {
                                    // one time call
                                    Intent intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                    intent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playloadPending);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.downloadAudio(audioItem.uri, false,
                                            true, playloadPending);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                default:
                {
                    // Unknown groups are passed to the base class; every handled group returns
                    // true.
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters. The music-controls stub is inflated before the button lookups, and
        // the list and layout manager exist before any refreshList call. The playlist is set up
        // last so refreshList can use both.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio391188_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of assigning another one.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        listView = (RecyclerView)findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = ThemeHelper.getThemeColor(this);
        }

        boolean readingFromInstance = false;

        if (savedInstanceState != null)
        {
            // When restoring, readingFromInstance turns true if the track-info dialog was open or
            // a fetch was pending. That later switches loadPlaylist's max age from RELOAD_INTERVAL
            // to 0. For example, a fresh launch sends RELOAD_INTERVAL, while a recreation with the
            // dialog open sends 0L.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            readingFromInstance = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) readingFromInstance = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once, before the service connects.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;
        intent = getIntent();

        // Launch extras are read only on a fresh start, so a rotation doesn't replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no request is sent. Expandability is computed only on a fresh start, because saved state
        // already carries it, and the animation resumes if an expansion is running.
        boolean isLoadingOrExpanding = Audio391188_PlaylistManager.isLoadingOrExpanding(this);

        if (isLoadingOrExpanding)
        {
            if (savedInstanceState == null)
            {
                // look if this playlist can be expanded to know if we need to expand it and/or save it
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio391188_track_types, R.array.Audio391188_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio391188_PlaylistManager.isExpanding(this))
            {
                // show the animated updating UI
                startRefreshAnimation();
            }
        }
        else // load from the stored playlist
        {
            // Expandable playlists come from the manager's stored file, with refresh enabled. The
            // rest are built synchronously from the resource arrays with the same key and id that
            // expandPlaylist uses, and they are shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio391188_track_types, R.array.Audio391188_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // any age is accepted while restoring track info state
                loadPlaylist(! showingTrackInfo && ! readingFromInstance ? RELOAD_INTERVAL : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio391188/playlist_25";

                Playlist.PlaylistBuilder resourceBuilder;
                resourceBuilder = builder.fromResources(this, R.array.Audio391188_track_files,
                                   R.array.Audio391188_track_titles, R.array.Audio391188_track_descriptions, R.array.Audio391188_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout;
        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the content ad into its container; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, layout);

        Display display;
        display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the theme's toolbar attribute until a
        // swatch arrives in onToolbarSwatchReady.
        applyThemeColors(-1); // default toolbar theme
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                // Inflated without a parent because the dialog supplies the container. The
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // hide dialog and clear flag
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // clear flag as this is a modal window
                                showingTrackInfo = false;
                            }
                        }).
                    create();

                break;
            }
            case DLG_GETTING_TRACK_INFO:
            {
                dialog = new ProgressDialog(Audio391188.this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next request builds a fresh one. When no task is running,
                        // the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled)
        {
            MenuItem item;
            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded is set. A start request that arrived
        // before the menu existed (progressPending) is replayed here once the item is available.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                // restore the progress state of action item
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same container when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        LinearLayout layout;
        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy()
    {
        // Only the track-info fetch and the references are released here; services and receivers
        // are released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // used = false lets the base class also see the item, because the return line ORs in
        // super. The shuffle items, and the repeat items when there is no playlist, rely on that.
        boolean used = true;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share:
            {
                // Prefers the track the service holds: its title, unless that is the no_track
                // text, plus its URL. Otherwise the current row of the local playlist goes through
                // buildTrackLabel. With neither, the text falls back to listening_to with
                // ThemeHelper.getDisplayName.
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String temp = audioService.getTrackTitle();

                    if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, temp);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1)
                {
                    // build label of track information for current list, current track

                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off:
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                used = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                used = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    used = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    used = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    used = false;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
            {
                used = false;
                break;
            }
        }

        return used || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position, playback state and current index each time the activity
        // leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                // Fills the dialog only while it is meant to be shown. The title falls back to
                // track_has_no_title. Artist, album, year, stream statistics and description each
                // show their heading, divider and text together, and all three are hidden when the
                // text is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        String title;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollview;
                            scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null)
                            {
                                // Scrolling is posted so it runs after the description has been
                                // laid out. trackInfoScrollY holds the offset saved before a
                                // configuration change, or 0 for a fresh dialog.
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DLG_GETTING_TRACK_INFO:
            {
                // Runs every time the progress dialog is shown, including when it is recreated
                // after a rotation, so a pending fetch restarts from the saved pendingItem.
                final AudioItem audioItem = pendingItem;

                if (audioItem != null)
                {
                    // Live items fetch stream metadata with StreamInfoTask2, unless the same URL
                    // failed last time; in that case the dialog opens straight away with empty
                    // metadata.
                    if (audioItem.type.isLive())
                    {
                        if (isNewUrl(audioItem.uri))
                        {
                            pendingItem = audioItem;

                            final StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener()
                            {
                                @Override
                                public void onLoaded(StreamMetadata info)
                                {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // onLoaded follows with StreamMetadata.empty(). Codes -3 and -1
                                    // keep the URL, so the next request skips the fetch.
                                    if (code == -3 || code == -1)
                                    {
                                        lastBadUrl = url;
                                    }
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;

                        // Non-live items use a TrackInfoListener that clears the fetch state and
                        // passes the result to Audio391188TrackInfoDialogListener.
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                new Audio391188TrackInfoDialogListener(Audio391188.this, audioItem).onTrackInfo(info);
                            }
                        };

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            // open the asset from the playlist's asset folder

                            try
                            {
                                String assetFile = audioItem.uri;
                                // Assets live under the playlist's folder. With folder "music" and
                                // URI "a.mp3", the opened path is "music/a.mp3"; a null or empty
                                // folder uses the URI as it is.
                                final String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && ! "".equals(folder))
                                {
                                    assetFile = folder + "/" + assetFile;
                                }

                                final AssetFileDescriptor assetFd;

                                assetFd = getAssets().openFd(assetFile);
                                task.execute(assetFd);
                            }
                            catch (IOException e)
                            {
                                // An unreadable asset still closes the progress dialog and shows
                                // the track info with empty metadata. Posting defers that until
                                // this prepare call has returned.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null) handler.post(new Runnable()
                    {
                        // With nothing pending, the progress dialog is removed, posted so the
                        // removal happens after prepare returns.
                        @Override
                        public void run()
                        {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        MenuItem item;

        // Checks the submenu entry for the current shuffle and repeat modes each time the menu
        // opens.
        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu;
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                mode = getShuffleMode();

                int menuItemId = R.id.shuffle_mode_on;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu;
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                repeatMode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Result of the storage-permission request. The request codes double as the sound type. A
        // refusal, or an empty result from a cancelled request, does nothing, and the pending pair
        // is cleared afterwards in every case.
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_CODE_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, ads are refreshed and the list is resynced with the manager on
        // return. Status EXPANDED triggers another expansion, and SAVED a reload with the one-day
        // max age; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status;
            status = Audio391188_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(RELOAD_INTERVAL);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // The keys match the ones onCreate reads. The dialog's scroll offset is taken from the
        // live view only while the dialog shows; otherwise the last stored offset is saved.
        if (pendingItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview;
            scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent = null;

        // Both services are bound once per start, and the guard flags stop a second bind while a
        // connection is pending or established. The audio bind carries the START action with
        // player type 0.
        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;

            intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter broadcastFilter;

        if (audioReceiver == null)
        {
            broadcastFilter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.MiviVan.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
        }

        if (ringtoneReceiver == null)
        {
            broadcastFilter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
        }

        if (playlistReceiver == null)
        {
            broadcastFilter = new IntentFilter(
                "com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcastFilter.addAction("com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.MiviVan.Audio391188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.MiviVan.Audio391188.PlaylistManager.broadcast.ERROR");

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
        }

        // Shows the stopped state until the connection callback refreshes the controls with
        // service data.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (! Audio391188_PlaylistManager.isSavingOrExpanding(this))
            {
                // save the playlist only if no other save or expand is in progress
                savePlaylist();
            }
        }

        // The cache sync task is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again; refreshPlaybackUi
        // and setTrackTitle find them anew.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTheme)
    {
        // -1 means no swatch color, and the controls' background is left alone. The theme colors
        // are applied with toolbarTheme either way.
        if (swatchColor != -1)
        {
            mToolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(mToolbarColor);
        }

        applyThemeColors(toolbarTheme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /*===============================
     * Private Methods
     *=============================*/

    private void applyWithStoragePermission(final int requestCode, int itemPosition)
    {
        // Stores the pending request first, since both the rationale dialog and the permission
        // result read it later. Without storage permission, it either shows a rationale, where OK
        // requests the permission and any other button or cancel drops the request, or it asks the
        // system directly. With the permission already held, it calls setRingtone for the matching
        // type and clears the pending pair.
        permissionRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                final int rationaleStringId = R.string.file_save_permission_request;

                showConfirmDialog(getString(rationaleStringId), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // clear the request to prevent reusing it

                                permissionRequestCode = -1;
                                pendingItemPosition = -1;

                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                break;
                            }
                            default:
                            {
                                // clear the request to prevent reusing it

                                permissionRequestCode = -1;
                                pendingItemPosition = -1;

                                return;
                            }
                        }

                        // Uses the stored code, which is still set because only the other buttons
                        // and cancel clear it.
                        ActivityCompat.requestPermissions(Audio391188.this, new String[] {permission}, permissionRequestCode);
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // clear the request to prevent reusing it

                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });

                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_CODE_RINGTONE:
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION_SOUND:
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM_SOUND:
                {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // clear the request to prevent reusing it on callback

            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Builds "Title (Artist, Album, Year) URI" with absent parts left out and wraps it in the
     * listening_to string. For example, title "Song", no artist, album "LP", year "1999" and a URL
     * u give "Song (LP, 1999) u". Without a title only the URI is used, and a null item wraps an
     * empty string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            String temp;
            temp = audioItem.title;

            if (temp != null && temp.length() > 0)
            {
                title = temp;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else // hasYear
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (audioItem.hasUrl())
                {
                    if (title.length() > 0) title += " ";

                    title += audioItem.uri;
                }
            }
            else
            {
                temp = audioItem.uri;

                if (temp != null && temp.length() > 0)
                {
                    title += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the manager to load the stored playlist file, with maxAge as an extra. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent;
        intent = new Intent("com.MiviVan.Audio391188.PlaylistManager.action.LOAD", null, this,
                Audio391188_PlaylistManager.class);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391188_playlist.json");

        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamInfo)
    {
        // Clears the fetch state at once, then does the UI work on the handler: it removes the
        // progress dialog, fills the dialog fields and shows the info dialog.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    String temp;

                    // null, or the StreamMetadata.empty() instance compared by reference, means no
                    // metadata. The title then stands alone and the statistics text stays empty,
                    // which hides that section.
                    if (streamInfo == null || streamInfo == StreamMetadata.empty())
                    {
                        temp = audioItem.title;
                        shoutcastInfo = "";
                    }
                    else
                    {
                        // With metadata, the song title goes two line breaks below the item title
                        // when it is non-empty. The statistics text lists online status, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        String eol = System.getProperty("line.separator");
                        String tempInfo = streamInfo.getSongTitle();

                        if (tempInfo.length() > 0)
                        {
                            temp = audioItem.title + eol + eol + streamInfo.getSongTitle();
                        }
                        else
                        {
                            temp = audioItem.title;
                        }

                        shoutcastInfo = getString(streamInfo.online != 0 ?
                                                  R.string.metadata_status_online:
                                                  R.string.metadata_status_offline) + eol;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                   streamInfo.currentListeners, streamInfo.uniqueListeners)
                                         + eol;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                                   streamInfo.peakListeners) + eol;

                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                                   streamInfo.maxListeners) + eol;

                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                                   streamInfo.bitrate);
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides their sections.
                    trackInfoTitle = temp;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // views.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
    }

    // hand the loaded playlist over to the audio service, keeping the current track when it's the same list

    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // If the service holds a list that doesn't match but isSameAs the loaded one, the
        // service's current track is located in the loaded list. A list that is not the same is
        // left with the service through the early return, and a matching list goes straight to the
        // handover. In every case that doesn't return, the loaded list copies the service's
        // playback state and replaces the service's list with start position 0. In both callers
        // the playlist field already holds loadedPlaylist.
        if (audioService != null && loadedPlaylist != null)
        {
            final Playlist curServicePlaylist = audioService.getPlaylist();

            if (curServicePlaylist != null)
            {
                Playlist.prepare();

                if (! curServicePlaylist.matches(playlist))
                {
                    // a different list is playing, leave it to the service
                    if (! curServicePlaylist.isSameAs(loadedPlaylist)) return;

                    // match by index and/or item if we're on the same list

                    int currentIndex = curServicePlaylist.getCurrentIndex();

                    // The service's current index is kept only if the item there is the service's
                    // current item. Otherwise that item is searched for in the loaded list by
                    // indexOf, then by URI. For example, if index 4 holds a different item and the
                    // playing one sits at 6 in the loaded list, the index becomes 6. An invalid
                    // result leaves the loaded list's index unchanged.
                    if (currentIndex == -1 ||
                            ! AudioItem.areSame(
                            curServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(current);

                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the mode on the local list and reshuffles that list for SHUFFLE. The service's list
     * gets the same mode and is reshuffled only when there is no local list or its order differs
     * from the local one. The indicator is then updated, the choice is committed to
     * "PLAYLIST_MODE", and a non-empty status text is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist;
        servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || ! servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences userPrefs = getPrefs();

        if (userPrefs != null)
        {
            SharedPreferences.Editor editor;
            editor = userPrefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other value
     * reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView;
        imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            int intColor;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    intColor = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    intColor = activeColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is set first, then the local list and the indicator, and a synchronous commit to
     * "REPEAT_MODE" lets getRepeatMode read the choice back on its next call.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences userPrefs = getPrefs();

        if (userPrefs != null)
        {
            SharedPreferences.Editor editor;
            editor = userPrefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, while OFF and ALL_TRACKS show the plain repeat icon.
     * OFF ends with the inactive tint, and both repeating modes end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int intColor;

            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    intColor = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    intColor = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    intColor = activeColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons, so callers switch on the button id. Cancelling by back
        // press or an outside touch goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener).
            create().
            show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only when the service plays this activity's list, and exactly one of play
        // and pause ends up visible. Both buttons are looked up lazily and cached.
        boolean playerPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playerPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playerPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(String url)
    {
        // True for a non-null URL other than the last failed one; null counts as not new.
        return (url != null && ! url.equals(lastBadUrl));
    }

    // true when the cache service has a local file for the given path

    private boolean isFileCached(String filePath)
    {
        // False without a bound cache service or with an empty path. The path is mapped through
        // getFilePath before the file is checked.
        return audioCacheService != null && filePath != null && filePath.length() > 0 &&
               new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private void requestWriteSettingsPermission(final int requestCode, int itemPosition)
    {
        // Keeps the same pending-request bookkeeping as applyWithStoragePermission. OK opens the
        // system write-settings screen for this package with request code 50, which
        // onActivityResult handles; any other button or cancel drops the request.
        permissionRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        int rationaleStringId = R.string.write_settings_permission_request;

        showConfirmDialog(getString(rationaleStringId), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // clear the request to prevent reusing it

                        permissionRequestCode = -1;
                        pendingItemPosition = -1;

                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        break;
                    }
                    default:
                    {
                        // clear the request to prevent reusing it

                        permissionRequestCode = -1;
                        pendingItemPosition = -1;

                        return;
                    }
                }

                Intent intent;
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI must name this app's package so the screen opens its own toggle.
                Uri uri = Uri.parse("package:com.MiviVan");
                intent.setData(uri);

                startActivityForResult(intent, 50);
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // clear the request to prevent reusing it

                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int toolbarTheme)
    {
        int intColor;
        int styleId;

        // -1 derives the active color from the primary color of the toolbar_theme style and keeps
        // the previous value when that attribute is absent; any other value is used directly as
        // the active color. The inactive color is the theme's secondary color derived from the
        // active one, or equals the active color without a toolbar theme. Transport buttons and
        // time texts get the active color, and the two mode indicators get the inactive one.
        if (toolbarTheme == -1)
        {
            styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0)
            {
                intColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, styleId));
                activeColor = intColor;
            }
        }
        else
        {
            intColor = toolbarTheme;
            activeColor = intColor;
        }

        inactiveColor = activeColor;
        styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (styleId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, styleId), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            intColor = activeColor;
            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            intColor = activeColor;
            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            intColor = activeColor;
            textView.setTextColor(intColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            intColor = activeColor;
            textView.setTextColor(intColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        {
            intColor = activeColor;
            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
        {
            intColor = activeColor;
            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            intColor = inactiveColor;
            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            intColor = inactiveColor;
            imageView.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            intColor = activeColor;
            textView.setTextColor(intColor);
        }
    }

    private void setRingtone(int itemPosition, int ringtoneType)
    {
        // The checks run in order: external storage mounted, playlist present, valid row, not a
        // live stream, and telephony for ringtones. Only then is SetRingtoneService started with
        // the item, the playlist folder and the RingtoneManager type. Each failed check ends with
        // a toast.
        if (! isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            if (playlist.isValidIndex(itemPosition))
            {
                item = playlist.getItem(itemPosition);
            }

            if (item != null)
            {
                if (item.type.isLive())
                {
                    String message = getString(R.string.unable_to_set_live_stream,
                                               getSoundTypeName(ringtoneType));

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // ringtones can't be set on devices without telephony

                if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        // Looks the view up on first use and caches it; the call does nothing while the view is
        // absent.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex)
    {
        // The playlist index is set first, so the selection moves even without a bound service.
        // The item is read from the adapter, and a missing adapter or a null item stops here. With
        // a service, the playlist is handed over and a play intent with TRACK_INDEX is sent. The
        // same intent binds the service if it isn't bound yet; otherwise the controls refresh.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter)listView.getAdapter();
        AudioItem trackItem = null;

        if (adapter != null)
        {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());

            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleView = null;

            // bind to Audio Service
            if (! serviceBound)
            {
                serviceBinding = true;

                bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void resetSeekBar()
    {
        // Looks up the seek bar if needed, zeroes it and shows 0:00.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always returns "audio_event": "Audio" lowercased gives "audio", and "_event" is appended.
     */
    private static String getEventName()
    {
        String temp;
        String className = "Audio";
        temp = className.toLowerCase();
        temp = temp + "_" + "event";
        return temp;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resID;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resID = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resID = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resID = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resID);
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded even when the view is absent, so it is saved and shown again
        // later.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Parks a playlist built with only this activity's key, origin, modes and id in the
        // manager's static slot. It then sends the resource array ids and the file name with
        // SAVE_AFTER_EXPANDING, so the manager can expand and save it and answer with
        // PLAYLIST_EXPANDED. The refresh animation runs until that broadcast or an ERROR_EXPANDING
        // status.
        Intent intent = new Intent("com.MiviVan.Audio391188.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio391188_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio391188/playlist_25";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio391188_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio391188_track_files);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio391188_track_titles);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio391188_track_descriptions);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio391188_track_types);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME",
                "Audio391188_playlist.json");

        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList()
    {
        // Creates the adapter once and later only swaps its playlist, then restores the saved
        // scroll position.
        if (listView == null)
        {
            return;
        }

        if (listView.getAdapter() == null)
        {
            listView.setAdapter(new PlaylistAdapter(this, this, this,
                                                    playlist, R.layout.audio_list_row_audio391188));
        }
        else
        {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter)listView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Pending play requests are consumed only once the service is bound. A track plays only if
        // the service is stopped, or paused on a different list. autoPlayTrack is cleared either
        // way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean listMatchesService = playlist.isSameAs(audioService.getPlaylist());

                // For example, with the service paused on another list and autoPlayTrack 2, track
                // 2 plays. With it paused on this list nothing plays, yet autoPlayTrack still goes
                // to -1.
                if (audioService.isStopped() || (audioService.isPaused() && ! listMatchesService))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (! playFirstPending)
            {
                // Without a pending request the method returns here, leaving playFirstPending as
                // it is.
                return;
            }
            else
            {
                boolean listMatchesService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! listMatchesService))
                {
                    playTrack(0); // play the first track
                }
            }

            playFirstPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE. The file name is fixed, so the shuffle and repeat choices are
        // shared by every activity that opens preferences under this name.
        return getSharedPreferences("com.MiviVan.AudioActivity", 0);
    }

    /**
     * Tries the saved preference first, then the playlist's mode, then the service's, and finally
     * OFF. loadSavedRepeatMode substitutes OFF for a missing key, so the later fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        // get the repeat mode from preferences

        repeatMode = loadSavedRepeatMode();

        // if found saved, user choice, return it

        if (repeatMode != null) return repeatMode;

        // otherwise take the mode from the playlist or the service

        if (playlist != null) repeatMode = playlist.repeatMode;
        else if (audioService != null) repeatMode = audioService.getRepeatMode();
        else repeatMode = Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        // get the shuffle mode from preferences

        shuffleMode = loadSavedShuffleMode();

        // if found saved, user choice, return it

        if (shuffleMode != null) return shuffleMode;

        // otherwise take the mode from the playlist or the service

        if (playlist != null) shuffleMode = playlist.shuffleMode;
        else if (audioService != null) shuffleMode = audioService.getShuffleMode();
        else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    // load the saved state from preferences

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences userPrefs = getPrefs();
        repeatMode = null;

        if (userPrefs != null)
        {
            // The stored string must be an exact RepeatMode name; valueOf throws
            // IllegalArgumentException otherwise.
            repeatMode = Playlist.RepeatMode.valueOf(
                userPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    // load the saved state from preferences

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences userPrefs = getPrefs();
        shuffleMode = null;

        if (userPrefs != null)
        {
            // The stored string must be an exact ShuffleMode name; valueOf throws
            // IllegalArgumentException otherwise.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                userPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences settings;
        // getPreferences(0) opens this activity's private preferences. The saved first visible row
        // is scrolled into view, or row 0 when nothing was saved.
        settings = getPreferences(0);

        if (settings != null)
        {
            int viewIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(viewIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int viewIndex;
            // Stores the first fully visible row, or 0 when none is fully visible (-1). The
            // playlist's playback state name and current index are stored alongside it.
            viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == -1) viewIndex = 0;
            SharedPreferences settings;
            settings = getPreferences(0);

            if (settings != null)
            {
                SharedPreferences.Editor editor;
                editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", viewIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // return true if service is not null and current playlist matches the service's

    private boolean isPlayingCurrentPlaylist()
    {
        boolean playlistsMatch;

        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            playlistsMatch = playlist.isSameAs(servicePlaylist);
        }
        else
        {
            playlistsMatch = false;
        }

        return playlistsMatch;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager;

        // A missing TelephonyManager counts as telephony present. Only phone type PHONE_TYPE_NONE
        // reports none, which hides the ringtone entry and blocks setting a ringtone.
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Storage counts only when fully mounted (MEDIA_MOUNTED), not when it is mounted
        // read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // start refresh animation; if refresh menu item isn't available, set progressPending
    // to true, which is a flag to start animation in onCreateOptionsMenu

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Expands the refresh item's action view while work runs, and progressPending is
            // cleared since the request has been served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    // stop refresh animation, if refresh menu item exists

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // progressPending is cleared even without the item, so a later menu creation won't
            // restart the animation.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    // update the playback views from the service state, or show the stopped state

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls the field. When the service
        // is absent or plays another list, the controls show the stopped state with the no_track
        // title. Otherwise the bar's maximum is the duration, and the title is replaced only when
        // nothing meaningful is shown. Position and total are copied, with -1 shown as 0:00, and
        // the updater is posted while playing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || ! isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // stopped
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter;
                adapter = listView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    positionText = "0:00";
                    duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        positionText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(positionText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags act: with a service bound
                // they update the time text and seek the service when it plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Button visibility follows the service's playing flag, which
                // updatePlayPauseButtons gates again with isPlayingCurrentPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // hands the playlist to the playlist manager and asks it to save it

    private void savePlaylist()
    {
        // Only the file name goes in the intent. The playlist itself travels through the manager's
        // static setLoadedPlaylist slot, so it is set before startService.
        Intent intent;
        intent = new Intent("com.MiviVan.Audio391188.PlaylistManager.action.SAVE", null, this,
                Audio391188_PlaylistManager.class);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391188_playlist.json");
        Audio391188_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void stopTitleBlink()
    {
        // Stopping may leave the time text invisible mid-blink, so it is made visible again;
        // nothing happens before the time view exists.
        if (titleBlinker != null &&
            currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
