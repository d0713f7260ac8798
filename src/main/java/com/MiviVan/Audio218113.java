/*
 * Runs an audio player screen: a RecyclerView of playlist rows above play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and time labels. The playlist is either built straight
 * from resource arrays or, when expandable, loaded and expanded by the Audio218113_PlaylistManager
 * service. That service reports back through local broadcasts that replace the playlist field and
 * hand it to the bound AudioService. Playback commands go to AudioService as started-service
 * intents, and its state, position and title broadcasts drive the controls, while
 * AudioCacheService is bound alongside it for the download and cache actions in the row context
 * menu. Shuffle and repeat modes persist in shared preferences, the list scroll position in the
 * activity's own preferences, and dialog and refresh state in the saved instance bundle. Services
 * are bound and receivers registered in onStart and released in onStop, and audioService stays
 * null until the connection callback runs.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

/**
 * Besides being the activity, it is the click listener for every control button set up in
 * onCreate, and it is passed to PlaylistAdapter, so row clicks arrive in onItemClick and row
 * context menus are built in onCreateItemContextMenu.
 */
public class Audio218113
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // constants

    private static final String EVENT_NAME = "Audio";

    // dialogs

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Ids of the two managed dialogs. showDialog with one of them goes through onCreateDialog once
     * and through onPrepareDialog on every show. Showing the progress dialog, id 3, is what starts
     * the info fetch, and the finished fetch then shows the info dialog, id 2.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // permission request codes

    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;

    /**
     * Request codes 1 to 3 do two jobs. They go to ActivityCompat.requestPermissions, and
     * onRequestPermissionsResult and setRingtoneWithPermission switch on them to pick the
     * RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;

    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by startActivityForResult. It is
     * kept apart from 1 to 3 so that onActivityResult can tell this return from the others.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    // SP keys for storing activity state

    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * PLAYER_STATE_KEY and CURRENT_TRACK_KEY are written by saveListPosition next to
     * LIST_INDEX_KEY, into the activity's own preferences file from getPreferences rather than the
     * shared file from getPrefs.
     */
    private static final String PLAYER_STATE_KEY = "playerState";

    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * The shuffle and repeat modes are stored as enum constant names in the getPrefs file and
     * parsed back with valueOf, so renaming a constant makes an old stored value throw
     * IllegalArgumentException when it is loaded.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static boolean enabledByDefault = true;

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // these keep track of the managed dialogs

    boolean showingTrackInfo;

    // activity state

    private int toolbarColor;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its fields, and onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's description. It is saved in the bundle and reapplied
     * after layout in onPrepareDialog, and it is set back to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;

    /**
     * trackInfoTitle and the five fields after it hold the text the info dialog shows.
     * showTrackInfo or the TrackInfoListener fill them before showDialog, and onSaveInstanceState
     * and onCreate carry them across recreation. A null or empty value hides its row.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and it is cleared when the fetch finishes or is cancelled. When it survives in the
     * saved bundle, onCreate treats the fetch as interrupted and loads the playlist with a max age
     * of 0.
     */
    AudioItem pendingItem;

    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoTask infoTask;

    /**
     * Compared against an item URI by hasNewHtml, and saved and restored under the "LastBad7Html"
     * bundle key. It is volatile because task callbacks may run off the main thread.
     */
    volatile String lastInfoHtml;

    /**
     * True from bindService until onStop.
     */
    private boolean serviceBinding = false;

    /**
     * Taken from the ServiceBinder's serviceReference in onServiceConnected and set to null in
     * onDestroy, so every use has to allow for null.
     */
    private AudioService audioService;

    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. Together with
     * serviceBinding it stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;

    /**
     * Whether the track resources describe an expandable playlist. It chooses between a load
     * through the manager service and a direct build in onCreate, and it gates the save in onStop
     * and the reload in onRestart. It is also kept in the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts once the service and the playlist are both ready. It is cleared
     * after use and overridden by a pending autoPlayTrack. onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Its comparison
     * with the no_track string decides whether a stopped state or a new title may overwrite the
     * label. It is saved under "StatusText".
     */
    private String statusText;

    /**
     * Refresh action from the options menu. It is null when the menu is not built yet or the
     * action was removed, and showRefreshMenu then defers through progressRunning.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh-progress request that arrived before refreshMenuItem existed.
     * onCreateOptionsMenu replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean progressRunning;

    /**
     * Whether onCreateOptionsMenu keeps the refresh action. It is true for expandable playlists
     * and restored from the saved bundle.
     */
    private boolean needRefreshAction;

    /**
     * Tint for the controls and the active shuffle and repeat indicators. applyThemeColors
     * replaces this starting value from the theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;

    /**
     * Playlist shown by the adapter. The manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own object when the two are the same list, so both sides then share
     * one object.
     */
    private Playlist playlist;

    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    // receive ringtone set/error broadcasts from service here
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * cacheServiceBound, cacheSyncTask and infoLoader follow the cache service connection. onStop
     * cancels and clears cacheSyncTask, and a disconnect clears infoLoader.
     */
    private boolean cacheServiceBound;

    private CacheSyncTask cacheSyncTask;

    private CacheLoadTask infoLoader;

    /**
     * The views below are looked up lazily and cached. onStop drops seekBar and titleView, so they
     * are found again in the next layout pass.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved, in which case onCreate reads it from ThemeHelper. The share
     * fallback text uses it to get a display name.
     */
    int themeColor = -1;

    /**
     * Track requested by the "AutoPlayTrack" extra of the start intent, or -1 for none.
     * onServiceConnected or refreshPlaylistAdapter, whichever first finds both the service and the
     * playlist, uses it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * permissionRequestCode and pendingItemIndex remember which ringtone kind and which row are
     * waiting on a permission dialog or the settings screen. Each exit path sets both back to -1,
     * and onActivityResult retries only when both are set.
     */
    private int permissionRequestCode = -1;

    private int pendingItemIndex = -1;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playlistMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so that fast toggles replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * These flags decide which entries onCreateItemContextMenu adds. The ringtone entry also needs
     * a phone radio, shareAllowed starts false so the share row is off, and shareActionAllowed
     * keeps the toolbar share action.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = false;

    private boolean shareActionAllowed = false;

    // stores current indicator color
    private int accentColor = -536870913;

    // used for blinking the current time label
    private boolean titleBlinkVisible = false;

    // reusable handler
    private final Handler handler = new Handler();

    // display rotation
    private int displayRotation = -1;

    // used for blinking the current time label while paused
    private BlinkController titleBlinker = new BlinkController(
        new Runnable() {
            // Each run flips the current-time label between visible and invisible, so repeated
            // runs make it blink. A Paused state starts the blinker, and stopTitleBlink stops it
            // and leaves the label visible.
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // toggle visibility of the control
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        }
    );

    // seekbar progress updater
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and the time label. It reposts itself
        // every 1000 ms only while the service reports playing, so ticks end by themselves once
        // playback pauses or stops. updateSeekBarAndControls starts the chain.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String label;
                    // getPosition returns -1 when there is no position. That case shows "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        label = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        label = "0:00";
                    }
                    setCurrentTime(label);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218113_activity_title);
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
        // Parent class names come from a string array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases EVENT_NAME and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * In SHUFFLE mode only the tint changes, to primaryColor. Otherwise the shuffle icon is reset
     * and tinted with the muted accentColor, so the colour alone shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                shuffleButton.setImageDrawable(
                    this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Saved preference first, then the playlist's mode, then the service's mode, then OFF.
     * loadSavedRepeatMode already falls back to OFF when the key is absent, so the later steps run
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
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
     * Same order as getRepeatModeOrDefault: saved preference, then the playlist, then the service,
     * then SEQUENTIAL. Because the loader defaults a missing key to SEQUENTIAL, the fallbacks
     * apply only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primaryColor. OFF and any other value show the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(themeColor);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives even before the controls
     * are inflated and is carried into the saved bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the label up on first use and caches it. The text is dropped silently when the layout
     * has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lazily cached like setCurrentTime, and with the same silent skip when the view is absent.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Each handled id sets handled, and anything else falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String metaText = "";
                // Share text starts from the service's title when it is set and is not the
                // no_track placeholder, and the item URI is appended after a space. Title "T" with
                // URI "u" gives listening_to("T") followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        metaText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (metaText.length() > 0) {
                            metaText = metaText + " ";
                        }
                        metaText = metaText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // no current service item, use the playlist's current item
                    metaText = buildListeningText(playlist.getCurrentItem());
                }
                // An empty result means neither the service nor the playlist had anything to
                // share, so the text names the app through the theme display name instead.
                String shareText = metaText.length() == 0
                    ? getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor)) : metaText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // Stop goes through startService with the service's own stop action rather than a
            // direct method call. Nothing happens if the service is unbound.
            case R.id.stop:
                if (audioService != null) {
                    this.startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                    );
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expandPlaylist starts the manager, so the list
            // can return to it when PLAYLIST_EXPANDED rebuilds the adapter.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // The shuffle items leave handled false, so the call also falls to
            // super.onOptionsItemSelected, whose result becomes the return value.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act only when a playlist exists. Otherwise they count as unhandled
            // and go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Updates the activity's playlist and then the service's playlist, refreshes the indicator,
     * commits the mode name to preferences and optionally shows a toast. When the two playlists
     * differ, each is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode; // update playlist state
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svPlaylist = null;
        if (audioService != null) {
            svPlaylist = audioService.getPlaylist();
        }
        if (svPlaylist != null) {
            svPlaylist.shuffleMode = mode; // update service state
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports our own playlist, that object was already shuffled
                // just above and is not shuffled a second time.
                if (playlist == null || !svPlaylist.hasSameOrder(playlist)) {
                    svPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // persist the new state
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously on the calling thread, so the mode is on disk before
                // getShuffleModeOrDefault can read it again.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null here and get no toast. The toolbar indicator passes text.
        if (toastMessage != null &&
            toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The service is updated through setRepeatMode, while the playlist field is assigned directly.
     * Prefs and the indicator change even when neither object exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        // persist the new state
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null &&
            toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. It answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent =
            new Intent(
                "com.MiviVan.Audio218113.PlaylistManager.action.LOAD",
                null,
                this,
                Audio218113_PlaylistManager.class
            );
        loadIntent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218113_playlist.json");
        // allow loading playlist if it's not older than given amount of time
        loadIntent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    /**
     * Stores the playlist state to file.
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the service
        // starts, because the SAVE intent carries only the file name.
        Intent intent = new Intent("com.MiviVan.Audio218113.PlaylistManager.action.SAVE", null, this,
            Audio218113_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218113_playlist.json");
        Audio218113_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track if possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svPlaylist = audioService.getPlaylist();
            if (svPlaylist != null) {
                Playlist.prepare();
                // The current track is carried over only when the service holds a different
                // playlist object (per matches). If the service's list does not match the new one,
                // the method returns without handing anything to the service.
                if (!svPlaylist.matches(playlist)) {
                    if (!svPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's current index is unset or no longer matches its current
                    // item, the index is found again in the new list, first by item and then by
                    // URI. An item stored as uri "a" that sits at row 4 of the new list gives
                    // index 4.
                    int index = svPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(svPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // try to find item in newPlaylist with matching URL
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1; // not found
                        }
                    }
                    // An index of -1 or one out of range is not applied, and the new list keeps
                    // whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // make sure playback state is preserved
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always receives the new list, and startPosition is set to 0 so the next
            // play starts from the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Every broadcast is dropped unless the service is playing the playlist this screen shows, so
     * events from another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String svState = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name. valueOf throws on a null or unknown name, so
                // the sender must always put the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(svState);
                switch (state) {
                    // Preparing shows the pause button and puts the seek bar and the time at zero
                    // while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // reset playback time
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        // reset seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A real title is blanked when playback stops. Title "Song" becomes empty,
                        // while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // refresh list so selected item is marked
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rebinding the rows lets the adapter mark the item that is now current.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the label together. The default is 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a non-placeholder
                // title is replaced by an empty string instead of the incoming text.
                String msg = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title label and replace any track name.
                String errorMessage = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR, the two broadcasts that follow a
     * SetRingtoneService request, and unregistered in onStop.
     */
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
     * Handles the replies to the load, expand and save intents this activity sends to the playlist
     * manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartAudio is computed before the playlist field changes. It is true when a
                // service exists and either has no playlist or holds one isSameAs the old list,
                // and false when the service plays a different list, which is left alone.
                boolean restartAudio = (audioService != null &&
                    !(audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the swap, so the user's saved shuffle and repeat
                // choices override what the loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio218113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced first, then the adapter and the
                    // indicators, then the list is saved back to file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    savePlaylist();
                    if (restartAudio) {
                        // update playlist (observers of audioService will be updated as well)
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from resources through an expand
            // request.
            if ("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // should expand the playlist
                expandPlaylist();
            } else if ("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED but without savePlaylist, because the expand
                // intent already asks the manager to save after expanding. The refresh spinner is
                // hidden afterwards.
                boolean restartAudio = (audioService != null &&
                    !(audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio218113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (restartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.MiviVan.Audio218113.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error kind arrives as a PlaylistStatus name. Only ERROR_EXPANDING needs a UI
                // change, which is stopping the refresh spinner.
                String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect it adopts or seeds the service's playlist, runs any pending autoplay and syncs
     * the indicators. A disconnect only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarAndControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svPlaylist = audioService.getPlaylist();
                // A service with no list gets this one without starting playback, because
                // autostart is turned off.
                if (svPlaylist == null || svPlaylist.size() == 0) {
                    // no current/last played item
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svPlaylist)) {
                    playlist = svPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    // tell adapter to use svPlaylist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svPlaylist);
                    }
                }
                // A requested track wins over autoPlayFirst, and both are consumed here so that a
                // later refreshPlaylistAdapter does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false; // override existing setting
                } else if (autoPlayFirst) {
                    // autoplay setting is active
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file and then merges this screen's own file
            // "Audio218113_cache.dat" into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio218113_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * Builds title, then details, then URL. Title "T" with artist "A" and year "Y" gives "T (A,
     * Y)", and a shareable URL adds " u". Without a title the URI alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String metaText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // include URL if item is shareable
                if (item.hasUrl()) {
                    metaText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    metaText = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    metaText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, metaText);
    }

    /**
     * Does nothing until the time label has been looked up. Otherwise it stops the blinker and
     * leaves the label visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null &&
            currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer bound to an item, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the row position and the group id the action. No entries are added
     * for an invalid position, and the info entry appears only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, because hasTelephony returns false
            // on devices of PHONE_TYPE_NONE.
            if (ringtoneAllowed &&
                this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list row, and the group id selects the action: 6 info, 1
        // ringtone, 2 notification sound, 3 alarm, 4 share, as added in onCreateItemContextMenu. An id
        // of -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Setting pendingItem before showDialog matters, because onPrepareDialog reads it to start
        // the fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm share one path: write-settings access is checked
            // first, then setRingtoneWithPermission checks storage permission. If access is
            // missing, the settings screen flow runs first.
            case 1:
                if (ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                break;
            // Builds a plain-text share of the row. A missing playlist or item shows a toast
            // instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            String shareText = text.length() == 0
                                ? getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // The play and load PendingIntents each take their own request code from
                        // IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play request carries the row index, player type 0, playlist id, the
                        // manager prefix, the title when non-empty, and a PendingIntent that
                        // reloads the playlist file.
                        Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio218113_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio218113_PlaylistManager.createLoadIntent(this,
                            "Audio218113_playlist.json");
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Separate request codes from IdGenerator keep the load and play
                        // PendingIntents from replacing each other.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the play PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only: live items and items that are not downloadable are skipped,
                    // and AUTOPLAY is false on the intent path.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service, and does nothing without it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause applies only when this row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop applies under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the row that is playing, the player seeks to 0 and the cached value is
                    // reset. For any other row only the cached value is reset, which needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(position), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file, either directly or through a DELETE intent when
                        // the cache service is not bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.MiviVan.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass. Every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen, access is checked again. On success the
        // pending request continues into the storage permission step, and otherwise it is dropped.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                // permission granted, set ringtone here
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                // permission not granted
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The row and the code are stored first, so any later callback can finish the request. Without
     * storage permission it shows a rationale or asks directly, and onRequestPermissionsResult
     * finishes. With permission it sets the sound at once.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog passes the same listener to OK and Cancel. Only BUTTON_POSITIVE
            // asks for the permission, and any other choice or a cancel clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio218113.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                this.showPermissionRationale(
                    rationale,
                    clickListener,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
                return;
            }
            // request the permission
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            // Returns here because the result comes back asynchronously to
            // onRequestPermissionsResult, which uses the same request code.
            return;
        }
        // permission already granted
        switch (requestCode) {
            // Maps request codes 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM.
            case PERMISSION_REQUEST_SET_RINGTONE:
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service before starting, so the button always
                // plays the shown list at its current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                this.startService(
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
                );
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                );
            }
        } else if (id == R.id.prev) {
            // If the service is playing this list, previous goes to the service. Otherwise only
            // the shown selection moves and the rows rebind, with no playback.
            if (isPlayingCurrentPlaylist()) {
                this.startService(
                    new Intent(audioService.getPrevAction(), null, this, audioService.getClass())
                );
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next works like previous, moving the local list with AdvanceReason.MANUAL when the
            // service is not playing it.
            if (isPlayingCurrentPlaylist()) {
                this.startService(
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass())
                );
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the mode from the saved preference.
            Playlist.ShuffleMode mode = getShuffleModeOrDefault();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, and toasts the new mode each
            // time.
            Playlist.RepeatMode mode = getRepeatModeOrDefault();
            switch (mode) {
                case OFF:
                    // change to ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // change to ALL_TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // change to OFF
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * A background of -1 leaves the controls background alone. The text swatch goes to
     * applyThemeColors, which treats -1 as a request to resolve the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgSwatchColor, int txtSwatchColor) {
        // update background
        if (bgSwatchColor != -1) {
            this.toolbarColor = bgSwatchColor;
            // override current controls background
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(txtSwatchColor);
    }

    /**
     * Inflates the controls, restores saved state, then either starts a playlist load or builds
     * the list directly. A load already running is left to finish and reports through the
     * receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // setup toolbar
        this.setToolbarTitle(R.string.Audio218113_activity_title);

        // initialize controls
        ImageButton button;

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, so the later
            // findViewById calls find them.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // remove the view so it won't reserve space in layout
                stub.setVisibility(View.GONE);
            }
        }
        // set click listeners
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
        button = (ImageButton) findViewById(R.id.prev);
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
        // The layout must contain this RecyclerView, because it is used without a null check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean canceled = false;
        boolean restoreDialog = false;

        // A saved pendingItem means an info fetch was cut short by recreation, and canceled
        // records that.
        if (savedInstanceState != null) {
            // restore from saved instance state
            restoreDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreDialog;
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                canceled = true;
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
                this.setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = this.getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was requested. The value is consumed on service connect or in
            // refreshPlaylistAdapter. It is read only on a fresh start, not on recreation.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // load the playlist unless the playlist manager is already busy
        if (!Audio218113_PlaylistManager.isLoading(this)) {
            // not loading playlist
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio218113_track_types,
                R.array.Audio218113_track_files
            );
            // An expandable list goes through the manager service and gets the refresh action.
            // Otherwise the list is built from the resource arrays right here.
            if (playlistExpandable) {
                // layout has an action that allows manually expanding playlists
                needRefreshAction = true;
                // max age of a saved playlist that may be loaded
                long maxAge = (!showingTrackInfo && !canceled) ? 86400000L : 0L;
                // A saved file up to 24 hours old may be reused, unless an info dialog or fetch
                // was pending, in which case the max age is 0.
                startPlaylistLoad(maxAge);
            } else {
                // obtain a builder instance
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // configure it
                builder.key = "Audio218113/playlist_5";
                // Builds from the parallel arrays of files, titles, descriptions and types, using
                // the saved shuffle and repeat modes.
                builder = builder.fromResources(
                    this,
                    R.array.Audio218113_track_files,
                    R.array.Audio218113_track_titles,
                    R.array.Audio218113_track_descriptions,
                    R.array.Audio218113_track_types
                );
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // set shuffle and repeat
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                // The playlist id is the activity class name, the same id expandPlaylist uses.
                builder.id = getClass().getName();
                // build playlist object
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // PlaylistManager is already performing a load or expand operation
            if (savedInstanceState == null) {
                // starting from scratch
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio218113_track_types,
                    R.array.Audio218113_track_files
                );
                // refresh action will be shown if playlist is expandable
                needRefreshAction = playlistExpandable;
            }
            // if PlaylistManager is already expanding the playlist
            // show the refresh progress so user knows that the refresh is active
            if (Audio218113_PlaylistManager.isExpanding(this)) {
                // If the manager is already expanding, the spinner is shown now or deferred until
                // the menu exists.
                this.showRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // refresh ad
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display metrics = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (metrics != null) {
            // The current display rotation is stored in displayRotation.
            this.displayRotation = metrics.getRotation();
        }

        // update colors
        this.applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo, so it is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog. It does so only
                // while a task exists, and then also drops pendingItem.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // stop async task and remove dialog
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionAllowed the share item is always shown with an icon. Otherwise it is
        // removed, which hides it from the toolbar.
        if (shareActionAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a deferred spinner
        // request is then replayed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                this.showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // refresh ad
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped before the superclass
        // finishes destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        this.audioService = null; // so service can be GCed

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and current track on every pause.
        this.saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section shows its heading, divider and text only when its value is non-empty,
            // and is hidden with GONE otherwise. The title always shows, falling back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                // title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View headingView;
                View lineView;
                // artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    // show artist controls
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide artist controls
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    // show album controls
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide album controls
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    // show year controls
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide year controls
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    // show shoutcast controls
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide shoutcast controls
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    // show description controls
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, because a scrollTo before layout has no content height to move
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // hide description controls
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream fetches stream metadata only when hasNewHtml reports a URI
                // different from lastInfoHtml. Otherwise the dialog opens with empty metadata.
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.AudioLoadListener() {
                            public void onLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void onError(String url, int code) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener asyncTaskListener = new TrackInfoListener() {
                        // The listener may be called off the main thread, so the dialog work is
                        // posted to the activity's handler.
                        public void onTrackInfo(final TrackInfo data) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The title falls back to the playlist title when the file
                                        // has none. With no info, artist, album and year
                                        // become empty. Null or empty values hide their rows in
                                        // onPrepareDialog.
                                        String title = data != null
                                            ? data.title : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = data != null
                                            ? data.artist : "";
                                        trackInfoAlbum = data != null
                                            ? data.album : "";
                                        trackInfoYear = data != null
                                            ? data.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets resolve under the playlist folder when there is one. Folder "music"
                    // with uri "a.mp3" opens "music/a.mp3", and an empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(asyncTaskListener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            AssetManager am = getAssets();
                            String folderName = playlist != null ? playlist.folder : null;
                            String filePath;
                            if (folderName != null && !"".equals(folderName)) {
                                filePath = folderName + "/" + path;
                            } else {
                                filePath = path;
                            }
                            AssetFileDescriptor afd = am.openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(asyncTaskListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, as after a cancelled fetch, the spinner is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus to match the current modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item, subItem;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                int itemID = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(itemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int itemID;
                switch (mode) {
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(itemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant, the row saved in pendingItemIndex gets the sound for the requested type. The
     * pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the scroll position,
     * and then may start autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio218113
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // schedule playback, syncing with audio service
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // replace current track if necessary
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay never interrupts a list that is playing. It starts only when the
                // service is stopped, or paused on a different list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // autoplay first track
                if (autoPlayFirst) {
                    // replace current track if necessary
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    // Returning here keeps autoPlayFirst untouched, so a later refresh may still
                    // use it.
                    return;
                }
            }
            // reset for next time
            autoPlayFirst = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list re-syncs it. EXPANDED expands again, SAVED reloads a
        // file up to one day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            // check PlaylistManager status
            PlaylistStatus status = Audio218113_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // re-expand playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload playlist
                startPlaylistLoad(86400000L);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file, so the shuffle and repeat modes are shared by every screen that opens
        // "com.MiviVan.AudioActivity".
        return this.getSharedPreferences("com.MiviVan.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // A missing key yields OFF, so this returns null only without a preferences object. A
            // stored name that is not a constant makes valueOf throw.
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved row defaults to 0, the top of the list.
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            // restore list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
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
        // set when the activity is recreated for a configuration change
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Records the first fully visible row. -1, meaning no row is fully visible, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    // also store the playlist state
                    if (playlist != null) {
                        // The playback state name and the current index go into the same commit as
                        // the scroll position.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only when set, and the info text fields are always written. The
        // scroll offset is refreshed from the live ScrollView only while the dialog is showing.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // save scrollview position if visible
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refresh menu item state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reconciles the cache entries of each playlist item with the cache settings and the live
     * player state in the background. activity must be set before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio218113 activity;

        // returns true if we should update visual contents
        @Override
        protected final Boolean doInBackground(Void... nothings) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // update items in cache if necessary
                boolean allowExisting = CachePreferences.isCacheEnabled();
                boolean allowQueueing = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist()
                    );
                    // The current item is taken only when the service plays this list. Otherwise
                    // an empty item makes every isMatch false.
                    AudioItem currentItem = isSamePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem epItem = activity.playlist.getItem(i);
                        if (epItem == null) {
                            continue;
                        }
                        String url = epItem.uri;
                        boolean isMatch = epItem.isSameAs(currentItem);
                        // check state in cache and update it if necessary
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            // A pinned entry is unpinned when caching is off or its file is gone.
                            // An unpinned DOWNLOADED entry is pinned when its file exists and
                            // caching is on, and reset to NONE otherwise.
                            if (item.pinned) {
                                // was pinned but might no longer qualify
                                if (!allowExisting || !Audio218113.isCachedFile(activity, item.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else {
                                // was downloaded, might now qualify to be pinned
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // keep item if file exists
                                    boolean keepItem = allowExisting &&
                                        Audio218113.isCachedFile(activity, item.fileName);
                                    if (keepItem) {
                                        // mark this item as pinned
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            // The QUEUED and PLAYING checks use the state read at the top, not the
                            // value just written.
                            CacheItem.CacheState state = item.state;
                            if (allowQueueing && state == CacheItem.CacheState.QUEUED) {
                                // restart download if supported
                                if (epItem.isDownloadable() && !epItem.type.isLive()) {
                                    activity.audioCacheService.requestDownload(epItem.uri);
                                }
                            }
                            // DO NOT reset the state of currently playing track
                            // (it's OK to mark as stopped if from other playlist)
                            else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING
                                ) {
                                // A PLAYING or STREAMING entry is marked STOPPED unless it is the
                                // service's current item in this list.
                                if (!isSamePlaylist || !isMatch) {
                                    activity.audioCacheService.setItemStatus(
                                        url,
                                        CacheItem.CacheState.STOPPED
                                    );
                                    updated = true;
                                }
                            }
                        }
                        // The current item's state is written from the service even when it had no
                        // cache entry: STREAMING or PLAYING while playing, PAUSED while paused.
                        if (isSamePlaylist && isMatch) {
                            // update play state of currently playing item
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                        url,
                                        CacheItem.CacheState.STREAMING
                                    );
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        url,
                                        CacheItem.CacheState.PLAYING
                                    );
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                    url,
                                    CacheItem.CacheState.PAUSED
                                );
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the pinned and downloaded reconciliation runs,
                    // and no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem epItem = activity.playlist.getItem(i);
                        if (epItem == null) {
                            continue;
                        }
                        String url = epItem.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.pinned) {
                                // file might no longer qualify to be kept
                                boolean keepItem = allowExisting &&
                                    Audio218113.isCachedFile(activity, item.fileName);
                                if (!keepItem) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepItem = allowExisting &&
                                    Audio218113.isCachedFile(activity, item.fileName);
                                if (keepItem) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The rows rebind only when the task was not cancelled and reported a change.
            if (!this.isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a change in preferences takes effect after
        // returning to this screen.
        this.playlistMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService between the call and onServiceConnected.
        // onStop clears both flags.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent(
                "com.MiviVan.audio.action.START",
                null,
                this,
                AudioService.class
            );
            bindIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            // Both services are bound under one guard. serviceBinding is set first so a second
            // onStart before the connection arrives does not bind again.
            this.bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields to null, so each start registers exactly one instance.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Controls are synced on start because broadcasts sent while stopped were not received.
        this.updateSeekBarAndControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // sync playlist on file system
        if (playlistExpandable) {
            // skip if a save is already in progress
            if (!Audio218113_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // stop syncing audio cache state
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding happens whenever a bind was made or is pending, and both flags are cleared so
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these cached views forces fresh lookups after the screen returns.
        this.titleView = null;
        this.seekBar = null;

        this.hideRefreshMenu();
    }

    /**
     * True only when the service is bound and holds a list that isSameAs the shown one. Most
     * control handlers use this to choose between service commands and local list changes.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSameAs(
                this.audioService.getPlaylist()
            ));
    }

    private void updateSeekBarAndControls() {
        // The seek bar is looked up on every call because onStop drops it. Without a seek bar the
        // whole method does nothing.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When not playing this list, every control is reset to idle, the seek bar is disabled
            // and the title shows no_track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // disable seekbar (also disables thumb)
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // audio service is bound and ready
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions on
                    // the same scale as getPosition.
                    this.seekBar.setMax(audioService.getDuration());

                    // The service title is applied only when the label shows nothing or no_track,
                    // so an error or stream title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String text;
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTime(text);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        text = TimeFormatter.format(totalTime);
                    } else {
                        text = "0:00";
                    }
                    this.setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater chain, which ends by itself
                        // when playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only for the
                // list being played; the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // user is seeking through the sound track
                            if (isPlayingCurrentPlaylist()) {
                                // seek audio service player
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing this list. playing = true for another list
        // still shows the play button.
        boolean hasPlayer = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * super is not called, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    private static boolean isCachedFile(Audio218113 activity, String key) {
        // True only with a bound cache service, a non-empty key and an existing file at the
        // service's path for that key.
        return activity.audioCacheService != null && key != null && key.length() > 0
            && new File(activity.audioCacheService.getFilePath(key)).exists();
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both OK and Cancel, so it must check which. Back or an outside tap
        // goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Clears the task state at once, then does all UI work on the handler so it runs after the
        // progress dialog is removed.
        this.infoTask = null;
        this.pendingItem = null;

        final AudioItem item2 = item;
        final StreamMetadata metadata2 = metadata;

        if (handler != null) {

            handler.post (
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String shoutcastStatus;
                        // Real metadata is compared by reference with StreamMetadata.empty(). The
                        // song title goes under the item title after a blank line, and the status
                        // text has one line each for online, listeners, peak, max and bitrate.
                        if (metadata2 != null && metadata2 != StreamMetadata.empty()) {
                            String sep = System.getProperty("line.separator");
                            if (metadata2.getSongTitle().length() > 0) {
                                trackInfoTitle = item2.title + sep + sep + metadata2.getSongTitle();
                            } else {
                                trackInfoTitle = item2.title;
                            }
                            // Any non-zero online value counts as online.
                            int statusRes = metadata2.online != 0
                                ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline;

                            shoutcastStatus = getString(statusRes) + sep;

                            shoutcastStatus += getString(
                                R.string.metadata_current_listeners,
                                metadata2.currentListeners,
                                metadata2.uniqueListeners) + sep;

                            shoutcastStatus += getString(
                                R.string.metadata_peak_listeners,
                                metadata2.peakListeners) + sep;

                            shoutcastStatus += getString(
                                R.string.metadata_max_listeners,
                                metadata2.maxListeners) + sep;

                            shoutcastStatus += getString(
                                R.string.metadata_bitrate,
                                metadata2.bitrate);
                        } else {
                            trackInfoTitle = item2.title;
                            shoutcastStatus = "";
                        }
                        trackInfoShoutcast = shoutcastStatus;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item2.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewHtml(item2.uri);
                    }
                });
        }
    }

    private boolean hasNewHtml(String url) {
        // True for any non-null URI that differs from lastInfoHtml. A null URI returns false.
        return url != null && !url.equals(lastInfoHtml);
    }

    private void applyThemeColors(int new8Color) {
        // adjust current theme color AND controls color
        if (new8Color == -1) {
            // get theme attribute and compute new tint
            int swatchRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchRes != 0) {
                new8Color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, swatchRes));
                this.primaryColor = new8Color;
            }
        } else {
            this.primaryColor = new8Color;
        }
        // set highlight color for indicators
        this.accentColor = this.primaryColor;
        int swatchRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchRes != 0) {
            // The accent starts as the primary colour and is replaced by the theme's secondary
            // colour when the toolbar theme resolves.
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, swatchRes), this.primaryColor);
        }
        // update controls
        ImageView buttonView;
        buttonView = (ImageView) this.findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) this.findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        buttonView = (ImageView) this.findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) this.findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // shuffle/repeat indicators
        buttonView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Devices whose TelephonyManager reports PHONE_TYPE_NONE count as lacking telephony. With no
     * manager the method assumes telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write, MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created once with empty text and
        // reused.
        if (message != null &&
            message.length() > 0) {
            if (this.toast == null) {
                int duration = Toast.LENGTH_SHORT;
                this.toast = Toast.makeText(this, "", duration);
            }
            // reuse existing toast
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Settings.System.canWrite exists only from API 23. Earlier versions grant this access at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending pair first, then shows the rationale. OK opens the system screen for this
     * package with request code 50, and any other choice clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.MiviVan"));
                        startActivityForResult(settingsIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        this.showPermissionRationale(
            rationale,
            clickListener,
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The local playlist index is set before the service receives the list. The item comes from
     * the adapter, so the position refers to the adapter's order.
     */
    private void playTrack(int position) {
        // update the playlist before the service
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
            this.startService(intent);

            // title view is looked up again
            titleView = null;

            // bind to service
            if (!this.serviceBound) {
                // If playback was started while unbound, the same play intent also binds, and the
                // connection callback later syncs the controls.
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBarAndControls();
            }
        }
    }

    private void setRingtoneFromItem(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and telephony for ringtones only. Each failure shows a specific toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // a ringtone can't be set on a device without telephony
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(
                        this,
                        SetRingtoneService.class
                    );
                    // The item, its playlist folder and the sound type go to SetRingtoneService.
                    // Its reply comes back as a broadcast to SetRingtoneReceiver.
                    ringtoneIntent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            String externalStorageMessage =
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)
                );
            Toast.makeText(this, externalStorageMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the background service for expanding an expandable playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.MiviVan.Audio218113.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio218113_PlaylistManager.class
        );
        // An empty playlist carrying the key, id and current modes is handed to the manager
        // through its static setter before the service starts. The service expands it from the
        // resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio218113/playlist_5";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = this.getClass().getName();
        Audio218113_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218113_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218113_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218113_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218113_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218113_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the expanded list to file itself, which is
        // why the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // update refresh menu item
        this.showRefreshMenu();
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only alarm, notification and ringtone have names. Any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    private void showRefreshMenu() {
        // Expands the refresh action view when the menu item exists. Otherwise it records the
        // request, and onCreateOptionsMenu applies it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressRunning = false;
        } else {
            // start the progress indicator as soon as the menu item is set up
            progressRunning = true;
        }
    }

    private void hideRefreshMenu() {
        // Collapses the refresh view if present and always clears any deferred request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }
}
