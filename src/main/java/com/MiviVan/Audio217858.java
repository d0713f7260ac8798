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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the playlist adapter, which is built in refreshPlaylistView with this
 * passed in three times.
 */
public class Audio217858 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means "not resolved yet": onCreate fills it from ThemeHelper only while it is still -1.
     * The share paths use it to get a display name when no track text can be built.
     */
    int themeColor = -1;
    /**
     * Set only from a real swatch in onToolbarSwatchReady (never from -1), then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    // request codes
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this parks a sound-setting request while a permission
     * dialog or the system write-settings screen is open. The code is one of the
     * REQUEST_PERMISSION_* values and the index is the playlist row; -1 in either means nothing is
     * pending. Both are reset to -1 on deny, cancel, completion and at the end of
     * onRequestPermissionsResult, and onActivityResult only resumes when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // toast
    private Toast toast = null;

    // theme
    private int activeIconColor = 0xdfffffff;
    /**
     * Both icon colors start at the same constant and are replaced by applyThemeColors in onCreate
     * and again when a toolbar swatch arrives. The active color is used for play, pause, prev,
     * next and the time and title texts; the inactive color for shuffle and repeat while those
     * modes are off.
     */
    private int inactiveIconColor = 0xdfffffff;

    // service
    private boolean serviceBound = false;
    /**
     * Set before bindService in onStart so that a second onStart before onServiceConnected does
     * not bind again; serviceBound only turns true inside the connection callback. onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * Null until playbackConnection connects and cleared again in onDestroy. Control paths check
     * it and do nothing when it is null, so buttons pressed before the binding completes are
     * silently dropped.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart is
     * what prevents a second registration of the same kind of receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null the cache actions fall back to starting AudioCacheService with an Intent
     * carrying the action and FROM_URI extra instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list the RecyclerView shows. It can be replaced by the service's own instance when the
     * two are the same playlist (onServiceConnected) or by a playlist loaded or expanded by the
     * manager, so comparisons with the service use isSameAs rather than reference equality.
     */
    private Playlist playlist;

    // ringtone options
    private boolean ringtoneEnabled = true;

    // notification options
    private boolean notificationEnabled = true;

    // alarm options
    private boolean alarmEnabled = true;

    // share options
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the share action and pins it to the action bar; when
     * false the share item is removed from the options menu entirely. shareEnabled separately
     * controls the share entry in the row context menu.
     */
    private boolean shareInActionBar = false;

    // track title
    private TextView titleView;
    /**
     * Last text written to the title view. It is kept even while titleView is null so it can be
     * saved and restored across recreation and compared with the no-track string by
     * updateProgressUi and the broadcast receiver.
     */
    private String statusText;
    /**
     * Flipped on every blinker tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity; task callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // cache sync task
    private CacheSyncTask cacheTask;

    // broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver here goes through this in-process manager, so only broadcasts sent with
     * LocalBroadcastManager inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // track info dialog ivars
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it only while the
     * dialog is showing, and onPrepareDialog reapplies it with a posted scrollTo after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what the info dialog shows. They are filled by showTrackInfo or
     * the TrackInfoListener before showDialog and are saved and restored, so onPrepareDialog can
     * rebuild the dialog after recreation. Null or empty hides a section; only the title falls
     * back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and when onCreate finds it
     * in the saved state it loads the playlist with a maximum age of 0 instead of one day.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled as soon as a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * isChangedHtml compares a live stream URI against this value; a stream whose URI equals it
     * skips the network query and shows empty metadata. It is saved under "LastBad7Html", which
     * must match the key read in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expansion by the playlist manager. In that case the
     * playlist is loaded, expanded and saved through that service, onStop saves it, and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are ready. onCreate
     * sets it to false, and refreshPlaylistView and onServiceConnected clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the framework retains a non-configuration instance and reset in the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found. It is saved across
     * recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it from
     * playlistExpandable, so plain resource playlists never show refresh.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up. Both dialog buttons and cancel clear it, and after
     * recreation onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    private CacheLoadTask cacheLoader;
    /**
     * The seek bar, time texts and play/pause buttons are looked up lazily and cached. onStop
     * nulls seekBar, and updateProgressUi finds it again on the next call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Plays the tapped row. Negative positions are dropped here so playTrack never receives an
     * index below zero from a click.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String currentActivityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group is
     * the action, so onContextItemSelected reads the track index from getItemId() and the action
     * from getGroupId(). Menu.FIRST is 1, so the groups 1 to 4 used below are exactly
     * MENU_GROUP_RINGTONE, NOTIFICATION, ALARM and SHARE. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // A null item still gets a menu with a generic header but no track-info entry, since the
        // info lookup needs the item.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Devices without a phone radio never see the ringtone entry; setAsRingtone checks
        // hasPhoneService again before acting.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(Menu.FIRST, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217858_activity_title);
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
        return navChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return point from the system write-settings screen opened by requestWriteSettingsPermission.
     * If the permission is now granted and a request is parked, it continues with the storage
     * permission step; if it is still refused, the parked request is dropped. The base class still
     * receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case REQUEST_SYSTEM_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons of the controls bar. Playback commands are
     * startService Intents built from the service's own action strings and class, so they are sent
     * only while audioService is bound.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final Intent intent;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service first and resets the start
                // position, then asks for the playlist's current index, or 0 without a playlist.
                // PLAYER_TYPE is sent as 0 here regardless of the playerType field.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String currentActivityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it holds this same playlist; otherwise
            // they just move the local current index and redraw the list so the highlighted row
            // changes without starting playback.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle has two states and toggles between them; setShuffleMode applies, persists
            // and announces the new mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id carrying the track index. An id of -1 or an
     * unknown group is passed to the base class. Every handled group returns true, even when a
     * guard such as a disabled option, a missing playlist or an unbound service makes the branch
     * do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            final int groupId = item.getGroupId();
            final int trackIndex = id;
            switch (groupId) {
            case MENU_GROUP_PLAY:
            case MENU_GROUP_SELECT:
                playTrack(trackIndex);
                String eventName = getEventName();
                String currentActivityTitle = getActivityTitleForAnalytics();
                break;
            // The notification, alarm and ringtone branches share one rule: with write-settings
            // permission the request goes straight to the storage permission step, otherwise the
            // user is first sent to the system settings screen and the type and index are parked
            // for onActivityResult.
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_ALARM,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM,
                                trackIndex);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE,
                                trackIndex);
                    }
                }
                break;
            // Shares a plain-text line for the chosen row, falling back to the listening_to text
            // with the theme's display name when buildNowPlayingText returns an empty string. No
            // share sheet opens when the playlist or the item is missing; a toast explains
            // instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String prompt = buildNowPlayingText(currentItem);
                            if (prompt.length() == 0) {
                                prompt = getString(R.string.listening_to,
                                        ThemeHelper.getDisplayName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, prompt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog when that dialog is prepared.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        pendingItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download-then-play: a PLAY Intent for this track is wrapped in a PendingIntent and
            // handed to the cache service so playback can begin once the file is ready. Live
            // streams and items that are not downloadable are skipped without feedback.
            case MENU_GROUP_CACHE_ITEM:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && track.type.isLive() == false) {
                        // Each PendingIntent gets a fresh IdGenerator request code. PendingIntents
                        // are matched by Intent filter fields and request code, not by extras, so
                        // a shared code could make Android hand back an earlier PendingIntent that
                        // carries another track's extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist savedPlaylist = this.playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent(
                                "com.MiviVan.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.MiviVan.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (savedPlaylist != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID",
                                    savedPlaylist.id);
                        }

                        // The play Intent carries everything the service needs to rebuild the
                        // playlist on its own: playlist id, manager prefix, an optional title, and
                        // a PendingIntent that makes the manager load the same JSON file.
                        final String playlistManagerPrefix =
                                Audio217858_PlaylistManager.getPackagePrefix();
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                playlistManagerPrefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio217858_PlaylistManager.createLoadIntent(this,
                                "Audio217858_playlist.json");

                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null) {

                            // When the cache service is bound it gets the request directly; when
                            // it is not, the same request travels as a DOWNLOAD Intent with
                            // AUTOPLAY true and the play PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        track.uri, false, true, playPendingIntent);

                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.MiviVan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.MiviVan.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_CANCEL_ITEM:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Queues a download without playback: the unbound path sends AUTOPLAY false and no
            // play Intent. The same live-stream and downloadable checks as the cache-and-play
            // branch apply.
            case MENU_GROUP_REQUEST_ITEM:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.MiviVan.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row's track, directly or through a DELETE Intent when
            // the cache service is not bound; unlike download, live items are not filtered here.
            case MENU_GROUP_DELETE_ITEM:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.MiviVan.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.MiviVan.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            // Pause and stop from the row menu act only when the service holds this same playlist
            // and the row is its current track; for any other row the selection is swallowed.
            // Auto-start is switched off first so the service does not resume by itself.
            case MENU_GROUP_PAUSE_ITEM:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_STOP_ITEM:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Resets the stored value of a track to 0 in the cache service. For the current track
            // of the playing playlist the player is also seeked to 0; for any other row the reset
            // needs the cache service, and without it nothing changes. The list is redrawn only
            // when something was changed.
            case MENU_GROUP_RESET_ITEM:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(
                                    playlist.getUri(trackIndex), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(
                                    playlist.getUri(trackIndex), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls, list and theme, restores saved dialog and status state, then chooses where
     * the playlist comes from: an expandable playlist is requested from the manager service, a
     * plain one is built synchronously from four parallel string-array resources, and if the
     * manager is already loading the result is left to arrive by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio217858_activity_title);

        // set up controls
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID (-1) the inflated root keeps the id from its own layout instead of taking
            // one from the stub, which is how onToolbarSwatchReady can later find
            // R.id.music_controls.
            controlsStub.setInflatedId(-1);
            View v = controlsStub.inflate();
            if (v == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // hook up button listeners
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: recyclerView is not null-checked here, and
        // several handlers call recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Becomes true when a track-info fetch was in progress at save time; it forces the
        // playlist load below to use a maximum age of 0.
        boolean loadPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadPlaylist = true;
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
                // Restores the title text right away so the bar does not flash the no-track string
                // before the service connects.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra. After recreation getIntent() returns the
        // same launch Intent, and reading it again would start the requested track a second time.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is already loading, only the refresh state is rebuilt and the spinner
        // restarted; the playlist arrives later through PlaylistManagerReceiver.
        if (Audio217858_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217858_track_types, R.array.Audio217858_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The value is the maximum age for the saved playlist: 0 forces a fresh load while
                // a dialog or info fetch is being restored, otherwise 86400000 ms, which is 24 ×
                // 60 × 60 × 1000, one day.
                long delay = showingTrackInfo || loadPlaylist ? 0L
                        : 86400000L;
                loadPlaylist(delay);
            } else {
                // A plain playlist is built from four parallel arrays (files, titles,
                // descriptions, types) and gets the same key, origin and id that expandPlaylist
                // uses, plus the shuffle and repeat modes currently in force.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio217858/playlist_7";
                final Playlist.PlaylistBuilder tracksBuilder = builder
                        .fromResources(this, R.array.Audio217858_track_files,
                                R.array.Audio217858_track_titles,
                                R.array.Audio217858_track_descriptions,
                                R.array.Audio217858_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag and refresh visibility must be computed here,
            // because they are not in a saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217858_track_types, R.array.Audio217858_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio217858_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // it is important to call this so hardware volume controls
        // will apply to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // The display rotation is recorded once per creation.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means "no swatch yet", so the icon colors come from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info view is inflated once per dialog creation and kept
     * in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_AUDIO_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen a dialog the user closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
           break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                    getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the lookup and removes the
                            // dialog, so the next showDialog creates a new one and its
                            // onPrepareDialog starts a fresh fetch. With no task running, cancel
                            // leaves pendingItem as it is.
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
    /**
     * Inflates the options menu, keeps share pinned to the action bar only when shareInActionBar
     * is set, and keeps refresh only when needRefresh is set. Finding the refresh item here is
     * also the moment a deferred refresh animation is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout that onCreate used once the base class reports its
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running info lookup and drops the item and service references before the base
     * class tears down.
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
     * Menu actions that return false are also offered to the base class. The shuffle items set the
     * mode and then still return false, so R.id.shuffle_mode_on first calls setShuffleMode and is
     * then passed to super.onOptionsItemSelected as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Refresh saves the scroll position and asks the manager to expand the playlist again; the
        // spinner stops when the EXPANDED or ERROR_EXPANDING broadcast arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            String eventName = getEventName();
            String currentActivityTitle = getActivityTitleForAnalytics();
            break;
        case R.id.share:
            String prompt = "";
            // The share text prefers what the service holds: the listening_to text around the
            // track title (skipped when it is the no-track placeholder), followed by the item's
            // URI when it has one. Without a service track it uses the local current item, and the
            // theme display name is the last resort.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0
                        && title.equals(getString(R.string.no_track)) == false) {
                    prompt = getString(R.string.listening_to,
                            title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasUrl()) {
                        if (prompt.length() > 0) {
                            prompt += " ";
                        }
                        prompt += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem currentItem = playlist.getCurrentItem();
                prompt = buildNowPlayingText(currentItem);
            }
            if (prompt.length() == 0) {
                prompt = getString(R.string.listening_to,
                        ThemeHelper.getDisplayName(this, themeColor));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, prompt);
            startActivity(shareIntent);
            break;
        default:
            result = false;
            break;
        }
        // True means handled here; false hands the item to the base class.
        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row and the current track and playback state, so
     * restoreListScroll can bring the list back after the screen returns.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills five sections; each optional one
     * (heading, divider line, text) is shown only for non-empty text. For the progress dialog it
     * starts the lookup, so showing DIALOG_GETTING_TRACK_INFO is what starts loading pendingItem's
     * info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_AUDIO_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv1 != null) {
                    // An empty or null title is replaced by the no-title string rather than
                    // hidden, so the dialog never opens blank.
                    tv1.setText((trackInfoTitle != null
                            && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                }
                View v1 = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoArtist);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoAlbum);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoYear);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoShoutcast);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoDescription);
                        tv1.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted Runnable because the description was
                        // just set and the ScrollView has not laid it out; scrollTo before layout
                        // would be clamped to the old content size.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLive()) {
                    // live streams are only queried if their url did not fail before
                    if (isChangedHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        // Both outcomes of the stream query end in showTrackInfo; an error just
                        // shows the item with empty metadata instead of an error message.
                        final StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.AudioLoadListener() {
                            @Override
                            public void onLoaded(final StreamMetadata metadata) {
                                showTrackInfo(currentItem, metadata);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                showTrackInfo(currentItem, StreamMetadata.empty());
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(currentItem.uri);
                    } else {
                        showTrackInfo(currentItem, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = currentItem;
                    // File tracks read tags through an asset or stream task. The listener clears
                    // the task state at once, then posts the dialog swap to the handler so
                    // removeDialog and showDialog run on the handler's thread.
                    final TrackInfoListener result = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // No info means the tags could not be read: the playlist title and no
                            // details are shown.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Tag title first, playlist title as fallback. The
                                        // stream-info field is set to "" so that section stays
                                        // hidden for file tracks.
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : currentItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_AUDIO_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are relative to playlist.folder when it is set: folder "music"
                    // and uri "a.mp3" open "music/a.mp3". openFd throws an IOException when the
                    // asset is missing or stored compressed, and that case removes the progress
                    // dialog and shows an error toast.
                    if (currentItem.isAsset()) {
                        infoTask = new AssetInfoTask(result);
                        try {
                            String url = currentItem.uri;
                            String ancestorUri = playlist != null ? playlist.folder : null;
                            if (ancestorUri != null && !"".equals(ancestorUri)) {
                                url = ancestorUri + "/" + url;
                            }
                            ((AssetInfoTask) infoTask).execute(
                                    getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio217858.this,
                                                R.string.error_opening_audio_file,
                                                Toast.LENGTH_LONG)
                                            .show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset file tracks are read from their URI by a StreamInfoTask with
                        // the same listener.
                        infoTask = new StreamInfoTask(result);
                        ((StreamInfoTask) infoTask).execute(currentItem.uri);
                    }
                }
            } else {
                // With no pending item, for example when the progress dialog is recreated after
                // the item was cleared, the dialog is removed and the user gets a not-found toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio217858.this,
                                    R.string.error_selected_item_not_found,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the radio entry that matches the current shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than ONE_TRACK and ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set shuffle mode line in menu
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // set repeat mode line in menu
        Playlist.RepeatMode repeatMode = getRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int res;
                switch (repeatMode) {
                case ONE_TRACK:
                    res = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    res = R.id.repeat_mode_all;
                    break;
                default:
                    res = R.id.repeat_mode_off;
                }
                item = submenu.findItem(res);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types that setRingtoneWithPermission passed to
     * requestPermissions. On a grant the parked track index is used with the matching
     * RingtoneManager type; a denial does nothing. The parked request is cleared afterwards
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_PERMISSION_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_PERMISSION_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped: onStop saved an expandable playlist, so the manager's status
     * decides whether to expand again or to reload the saved file with a one-day maximum age.
     * Plain playlists are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio217858_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining an instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog and title state under the same keys onCreate reads. The info scroll
     * offset is written only while the dialog is showing, since trackInfoView is otherwise not on
     * screen.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services once, registers the three receivers once, and
     * then draws the progress UI, which shows the empty no-track state until the playback service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.MiviVan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            // The playback service is bound with a START action Intent and BIND_AUTO_CREATE, so it
            // is created if needed; the cache service is bound with a plain Intent. Both are
            // unbound together in onStop.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The receiver hears state, now-playing text, position, track-change and error
            // broadcasts from the playback service; CATEGORY_DEFAULT has to be present on the
            // broadcasts for this filter to match.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.MiviVan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.MiviVan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.MiviVan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.MiviVan.Audio217858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.MiviVan.Audio217858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.MiviVan.Audio217858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.MiviVan.Audio217858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.MiviVan.Audio217858.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views. Nulling titleView
     * makes the next updateProgressUi rewrite the title from the service.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Audio217858_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Uses the dark swatch as the controls background when one is given, then recolors icons with
     * the primary swatch; a primaryColor of -1 falls back to theme colors inside applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the text inside listening_to. Example: title "Song", year "1999", no album, artist
     * "Band" and a URL item with uri U gives "Song (1999, Band) U". With no title the bare uri is
     * used, and a null item formats an empty string. Parts are joined with ", " in the order year,
     * album, artist.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasYear || hasAlbum || hasArtist) {
                    title = title + " (";
                    if (hasYear) {
                        title = title + year;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                    }
                    title = title + ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackInfo = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Storage permission step for a sound request. The type and index are parked first, because
     * the dialog and the permission callback need them later. If the user has already refused
     * once, a confirm dialog explains why before the system request; otherwise the system prompt
     * appears directly, with the sound type as request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio217858.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage already granted the sound is set at once and the parked request
            // cleared; a type outside the three REQUEST_PERMISSION values sets nothing but is
            // still cleared.
            switch (type) {
            case REQUEST_PERMISSION_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON file; a file older than the given age in
     * milliseconds counts as stale. The answer comes back as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long expiration) {
        final Intent intent = new Intent("com.MiviVan.Audio217858.PlaylistManager.action.LOAD",
                null, this, Audio217858_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio217858_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    /**
     * Shows the result for live streams. The stream title goes under the playlist title after two
     * line separators. The listener block gives the status (0 means offline, anything else
     * online), current and unique listeners, peak, maximum and bitrate. A null metadata or
     * StreamMetadata.empty() shows the plain title only.
     */
    void showTrackInfo(
            final AudioItem item, final StreamMetadata metadata) {
        // The task fields are cleared before posting, so a dialog cancel that arrives in between
        // finds no task and does nothing.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // The check is by reference against the StreamMetadata.empty() instance that
                    // the error path above passes in.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(metadata.online == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to "" so that sections left over from an
                    // earlier file track are hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    boolean urlIsNew = isChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the shuffle
     * drawable and tints it inactive; any other value is drawn as inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color = 0;
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SHUFFLE:
                color = activeIconColor;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            default:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy. The service copy is
     * shuffled again only when its order differs from the local one, so when both are the same
     * object it is not shuffled twice. The mode name is then committed under KEY_PLAYLIST_MODE,
     * which getShuffleMode prefers over playlist or service values.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat-one or repeat drawable and the active or inactive tint for the current
     * mode; any value outside the three modes is drawn as repeat, inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color = 0;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case ONE_TRACK:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            case OFF:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            default:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveIconColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and commits the
     * name under KEY_REPEAT_MODE, from which getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener and are told apart by the which argument; back or an outside
     * tap goes to cancelListener instead, so callers must clear parked state in both places.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * "Playing" only counts when the service holds this playlist, so another screen's playback
     * shows play here. Exactly one of the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; with lastBadHtml null any non-null URI
     * counts as changed and will be queried.
     */
    private boolean isChangedHtml(final String html) {
        return html != null && html.equals(lastBadHtml) == false;
    }

    /**
     * Parks the request, then asks for confirmation before opening the system write-settings
     * screen for this app's package URI. The result returns through onActivityResult with
     * REQUEST_SYSTEM_SETTINGS; a decline or cancel drops the parked request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.MiviVan"));
                            startActivityForResult(intent,
                                    REQUEST_SYSTEM_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses a single Toast, so quick mode changes replace the text on screen instead of queueing
     * one toast after another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * A real swatch color becomes the active color; with -1 the active color comes from the
     * toolbar theme's primary color, and stays unchanged if that theme attribute is not set. The
     * inactive color is the theme's secondary color, with the active color as its fallback. Both
     * are then applied to the buttons, indicators and time texts.
     */
    private void applyThemeColors(final int primaryColor) {
        ImageView imageView;
        TextView textView;

        // set swatch color if one was provided
        if (primaryColor != -1) {
            activeIconColor = primaryColor;
        } else {
            // get themed icon color
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeIconColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        }

        inactiveIconColor = activeIconColor;    // default value

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, themeResId), activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as "no phone"; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telman = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telman == null ||
                telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so no runtime check
     * is needed there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone radio present for ringtones. Only then is the item, folder and type handed to
     * SetRingtoneService, and each failed check shows its own toast.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Caches the total-time view on first use and ignores text when the layout lacks it.
     */
    private void setTotalTimeText(final String text) {
        TextView totalTimeView = this.totalTimeView;
        if (totalTimeView == null) {
            totalTimeView = this.totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then takes the item from the adapter rather than the playlist.
     * Playback is requested only when that item exists and the service is bound. Nulling titleView
     * forces the next progress update to rewrite the title.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // If the connection dropped, the same PLAY Intent is used to bind again; otherwise the
            // UI is refreshed right away.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        TextView currentTimeView = this.currentTimeView;
        if (currentTimeView == null) {
            currentTimeView = this.currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for anything else;
     * setAsRingtone is only called with these three from the code shown here.
     */
    private String getSoundTypeName(final int soundType) {
        int nameId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " +
                String.valueOf(soundType));
        }
        return getString(nameId);
    }

    /**
     * Records the text in statusText even when no title view exists, so the value still gets saved
     * and restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        TextView titleView = this.titleView;
        if (titleView == null) {
            titleView = this.titleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the manager a seed playlist built without fromResources (key, origin, modes and id),
     * plus the four resource array ids and the JSON file name. With SAVE_AFTER_EXPANDING the
     * expanded result is written to that file. The spinner starts here and stops when
     * PLAYLIST_EXPANDED or ERROR_EXPANDING is received.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.MiviVan.Audio217858.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio217858_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio217858/playlist_7";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio217858_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217858_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217858_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217858_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217858_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio217858_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. Autoplay starts only when the service is stopped, or paused on a different
     * playlist. Example: with pendingAutoPlayTrack 2 and the service paused on this same playlist
     * nothing starts, but the pending track is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio217858));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file shared by every activity that opens PREFS_NAME, unlike
     * getPreferences, which is private to this activity and holds the scroll and track state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. getString defaults to OFF, so the playlist and service fallbacks are
     * reached only if no preferences object is returned; an unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Same order as getRepeatMode: saved preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                        prefs.getString(KEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
     * playback state and current index are added only when a playlist exists.
     */
    private void saveListState() {
        RecyclerView.LayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means "the service holds this playlist", not that audio is playing; every UI update from the
     * service is gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh action view shows the spinner. Without the menu item yet, the request
     * is kept in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * When the service is missing or holds another playlist, the bar is reset to the disabled
     * no-track state and the list redrawn. Otherwise it sets max and progress from the service,
     * refreshes the title when it is missing or still the no-track text, and schedules
     * progressUpdater every 1000 ms while playing. A position or duration of -1 shows "0:00".
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlaylistPlaying() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                String progressText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    progressText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    progressText = "0:00";
                }
                setCurrentTimeText(progressText);
                position = audioService.getDuration();
                progressText = position != -1
                        ? TimeFormatter.format(position)
                        : "0:00";
                setTotalTimeText(progressText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on every call. Only user drags seek, and only while the
            // service plays this playlist; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

    /**
     * The playlist travels to the manager through its static loaded-playlist slot, not through the
     * Intent; only the file name is an extra.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.MiviVan.Audio217858.PlaylistManager.action.SAVE",
                null, this, Audio217858_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio217858_playlist.json");
        Audio217858_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time visible. It acts only once the time view has been cached
     * by setCurrentTimeText.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // hands a freshly loaded playlist to the service, keeping the track it is on
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist already matches the local one, no index mapping is
                // needed. If it is not the same playlist as the new one, the method returns
                // without handing anything to the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item at that index is still its current
                    // item. Otherwise it looks the current item up in the new playlist, first by
                    // item and then by URI; example: a track that moved from index 3 to 5 during
                    // expansion ends as current index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new list shows the same playing or paused
                // state as the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The list index, current track and player state keys live in this activity's own preferences;
     * the playlist and repeat mode keys live in the shared PREFS_NAME file.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_NAME = "com.MiviVan.AudioActivity";
    private static final String EXTRA_AUTOPLAY_TRACK =
        "AutoPlayTrack";
    /**
     * Groups 1 to 4 match the Menu.FIRST offsets used in onCreateItemContextMenu; each value must
     * stay unique, since onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_SELECT = 15;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_ITEM = 11;
    private static final int MENU_GROUP_CACHE_CANCEL_ITEM = 13;
    private static final int MENU_GROUP_REQUEST_ITEM = 12;
    private static final int MENU_GROUP_DELETE_ITEM = 19;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_RESET_ITEM = 18;
    /**
     * The permission request codes equal the group numbers of the same sound and are what
     * onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; they only need to be distinct from
     * each other and from the base class's dialogs.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Playback binding. On connect it refreshes the UI, starts the blinker when the service is
     * paused on this playlist, and reconciles playlists before honouring a pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                final IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateProgressUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that is the same as ours, the activity
                // adopts the service's instance so both share one current index and state. If the
                // service holds none or an empty one, it is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Unlike refreshPlaylistView, the autoplay here runs whatever the service's
                // current state is; both paths clear the pending values so a track is requested
                // only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Cache binding. selectFile is called before mergeAndDelete, and onStop unbinds it together
     * with the playback service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                final IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio217858_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the current-time text on each tick. It is started on Paused and stopped by
     * resetBlinker.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the launch Intent, -1 for none. It is used by whichever of
     * refreshPlaylistView or onServiceConnected first has both the playlist and the service, then
     * set back to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops on its own once it
     * is not. A position of -1 is passed to setProgress, which clamps it to the bar's minimum, and
     * the text stays "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio217858.this.seekBar;
                if (seekBar != null) {
                    String progressText = "0:00";
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        progressText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                    }
                    setCurrentTimeText(progressText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the playlist on a background thread. The activity field must
     * be set before execute, since doInBackground uses it without a null check. It returns whether
     * any entry changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio217858 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean validate = (Boolean) result;
            if (!isCancelled() && validate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean validate = false;
                boolean prefetch = false;
                // With validation off, fileExists is always false: pinned entries lose their flag
                // and DOWNLOADED entries are reset to NONE.
                validate = CachePreferences.isCacheEnabled();
                prefetch = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    AudioItem playlistItem;
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel(true) ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String playlistItemUri = playlistItem.uri;
                            boolean playlistItemIsCurrentItem = playlistPlaying
                                    && playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(playlistItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUri);
                                // Pinned entries are unpinned when their file is gone; unpinned
                                // DOWNLOADED entries are pinned when the file exists and reset to
                                // NONE when it does not.
                                if (cacheItem.pinned) {
                                    boolean fileExists = (validate
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (validate
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // requested again. PLAYING or STREAMING entries that are not the
                                // current item of this playlist are marked STOPPED.
                                if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.requestDownload(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !playlistItemIsCurrentItem) {
                                        activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current item then takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (playlistPlaying && playlistItemIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(playlistItemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistItemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(playlistItemUri,
                                            CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; play states are left as
                    // they are.
                    int size = activity.playlist.size();
                    AudioItem playlistItem;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String playlistItemUri = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(playlistItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = (validate
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (validate
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return update;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, then maps each action onto
     * the title, seek bar, buttons and blinker.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!isPlaylistPlaying()) {
                return;
            }
            final String action = intent.getAction();
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                        "com.MiviVan.extra.STATE");
                final int playerType = intent.getIntExtra(
                        "com.MiviVan.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name: valueOf throws for null or unknown
                // text. After any state change the list is redrawn to refresh row indicators.
                final AudioService.PlaybackState stateValue =
                        AudioService.PlaybackState.valueOf(state);
                switch (stateValue) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    resetBlinker();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateProgressUi();
                    updatePlayPauseButtons(true);
                    resetBlinker();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlinker();
                    // On stop the title is blanked unless it already shows the no-track text.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.MiviVan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and the
                // title shows something else, incoming text is blanked, so a stopped player does
                // not show a stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's answers. LOADED and EXPANDED swap in the manager's playlist with the
     * modes currently in force, sync it to the service and redraw; NOT_LOADED falls back to
     * expanding; ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.MiviVan.Audio217858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap because it compares the service's playlist with the old
                // local one; afterwards the comparison would be against the new playlist.
                boolean assignPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist loadedPlaylist = Audio217858_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(repeatMode);

                    // A freshly loaded playlist is saved straight back through the manager, and
                    // the service then gets it when it held none or held the old one.
                    savePlaylist();
                    if (assignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // Nothing saved, or the file was too old, so the playlist is built again from the
            // resources.
            if ("com.MiviVan.Audio217858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.MiviVan.Audio217858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist expandedPlaylist = Audio217858_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(repeatMode);
                    if (assignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.MiviVan.Audio217858.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws otherwise.
                final String text = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus errorCode =
                            PlaylistStatus.valueOf(text);
                    switch (errorCode) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


}
