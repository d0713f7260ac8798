/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads. The playlist is either built at once
 * from resource arrays or obtained from Audio391192_PlaylistManager, which loads, expands and
 * saves a JSON file and answers with local broadcasts; PlaylistManagerReceiver turns these into a
 * new list, a hand-off to the service and a redraw. onStart binds the services and registers the
 * receivers, and onStop may save the playlist, then unbinds and unregisters them, so service
 * broadcasts reach the controls only between the two. The controls follow the player through
 * AudioServiceReceiver, a one-second progress poll and a blink while paused, and the shuffle and
 * repeat modes are kept in shared preferences. A per-track context menu opens a track info dialog,
 * sets a track as ringtone, notification or alarm sound after permission steps, shares it, and
 * starts or removes cache downloads.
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
 * Serves as the click listener for the transport and indicator buttons and as the row click and
 * context menu listener that PlaylistAdapter calls back; refreshList passes this activity in all
 * three roles when it creates the adapter.
 */
public class Audio391192 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * info task callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is kept and its text replaced, so a quick run of messages updates the toast
     * already on screen instead of queueing a new toast per message.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip, title and time controls; applyThemeColors overwrites this
     * default from the toolbar theme or from the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive modes; applyThemeColors derives
     * it from primaryColor and falls back to primaryColor itself when no toolbar theme is set.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart checks both so no second bind is issued while the first is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * The refresh action item, or null while the options menu has not been created or when the
     * menu was built without a refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was asked for before refreshItem existed;
     * onCreateOptionsMenu starts it then, and the flag is carried through saved instance state so
     * a recreated screen keeps it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * read in onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate both the context menu entries and the handling of their selections, so
     * turning one off hides its entry and also ignores a selection of it.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    /**
     * shareEnabled controls the per-track share entry in the context menu, and shareMenuEnabled
     * the share action in the options menu.
     */
    private boolean shareEnabled = true, shareMenuEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; flipped on every run.
     */
    private boolean timeVisible = false;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists so it can be
     * saved and restored, and it is compared with the no_track string to decide whether the title
     * may be overwritten or cleared.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * This screen's list. When the service already holds an equal list, the service's instance
     * replaces it, so both then share one current index and playback state.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * True when the track resources need expanding through the playlist manager; saved with
     * instance state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent, with -1 meaning none, and autoPlayPending
     * asks for the first track. Both wait until the playlist and the service exist, served by
     * whichever of refreshList and onServiceConnected sees that first, and are then cleared so
     * playback starts at most once per request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    private boolean retained;
    protected LinearLayoutManager layoutManager;
    /**
     * Bound cache service, or null until cacheConnection connects; several context menu actions
     * then start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoadTask cacheStateHolder;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * -1 until onCreate resolves the theme colour; the share fallback text passes it to
     * ThemeHelper to pick a display name.
     */
    int colorPrimaryValue = -1;
    /**
     * Pending set-as request kept across the permission dialogs, the system settings screen and
     * the permission result. The set value is 1 for ringtone, 2 for notification sound and 3 for
     * alarm sound, as requestWritePermissionAndSet maps it, and the position is the track index.
     * Both return to -1 once the request is carried out, refused or cancelled.
     */
    private int ringtonePermissionSet = -1;
    private int ringtonePermissionPosition = -1;
    /**
     * Toggles the current time label between visible and invisible on each tick, which shows the
     * paused state as a blink; the Paused handlers call start, and resetTimeBlink stops it and
     * leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run reschedules itself on the seek bar
     * only if the service is still playing, so the loop ends by itself on pause or stop; a
     * position of -1 means no position is known, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // The binder must be a ServiceBinder, as the cast requires; its reference yields the
            // service object that every later audioService call goes to directly.
            ServiceBinder binder = (ServiceBinder) service;
            Audio391192.this.audioService = (AudioService) binder.serviceReference.get();
            Audio391192.this.serviceBound = true;
            // Draws the controls from the service state before the playlist hand-off below, so a
            // track already playing shows its title and progress at once.
            updatePlayerUi();

            // Starts the blink when the screen binds to a service that is already paused on this
            // list, matching what the Paused broadcast handler does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // hand the playlist to the service, or take over the service's copy of it
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service is given this list with startPosition 0 and autoStart false,
                // the same settings playTrackAt and the other hand-offs use.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // When the service already has an equal list, this screen adopts the service's
                    // instance and rebinds the adapter to it, so rows and current index come from
                    // the object the service updates. If the service holds some other list,
                    // neither branch runs and the service keeps that list.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(serviceList);
                    }
                }
                // A requested track wins over the pending first-track flag. Unlike refreshList,
                // this path does not check whether the service is stopped or paused before
                // playing; clearing both afterwards keeps the request from firing again on a later
                // bind.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn now that the service exists; getShuffleMode and
            // getRepeatMode still prefer the stored preference whenever one can be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Audio391192.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // Once connected, cacheService is usable by the context menu actions and by
            // CacheSyncTask; the two file names are given to it in this order, the shared cache
            // file first and then this screen's own cache file.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio391192_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // The cacheService reference itself is kept after a disconnect; only cacheBound and
            // cacheStateHolder are reset.
            cacheStateHolder = null;
        }
    };

    /**
     * Builds the event name by lower-casing the literal and appending the suffix, which gives
     * audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows one of play and pause. The requested state is combined with isPlayingThisPlaylist, so
     * while the service plays a different list this screen shows play:
     * updatePlayPauseButtons(true) with another list in the service leaves play visible and pause
     * gone.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean IS_PLAYING = isPlaying && isPlayingThisPlaylist();
        // Looked up lazily and kept; a button absent from the layout is simply skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (IS_PLAYING) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (IS_PLAYING) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null and empty messages; otherwise reuses the single toast, creating it on first
     * use, and replaces its text.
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
     * Asks the playlist manager service to rebuild the list from the four track resource arrays.
     * The skeleton list built here carries the same key and id that onCreate uses for a directly
     * built list, plus the current shuffle and repeat modes, and travels through the manager's
     * static current playlist; the intent carries only resource ids, the file name and the save
     * flag. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast, either of which ends the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.MiviVan.Audio391192.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio391192_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.key = "Audio391192/playlist_28";
        pb.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.id = getClass().getName();
        Audio391192_PlaylistManager.setCurrentPlaylist(pb.build());
        service.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio391192_track_files);
        service.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio391192_track_titles);
        service.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio391192_track_descriptions);
        service.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio391192_track_types);
        service.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391192_playlist.json");
        // With this flag the manager saves after expanding; the PLAYLIST_EXPANDED handler, unlike
        // the PLAYLIST_LOADED one, does not call savePlaylist itself.
        service.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAnimation();
    }

    /**
     * Writes the current list to the JSON file through the manager service. The list is passed
     * through the static current playlist, so it is set before the service is started; the
     * PLAYLIST_SAVED reply changes nothing on this screen.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.MiviVan.Audio391192.PlaylistManager.action.SAVE", null, this,
                Audio391192_PlaylistManager.class);
        service.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391192_playlist.json");
        Audio391192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Asks the manager to load the saved JSON file subject to a maximum age in milliseconds. The
     * reply is PLAYLIST_LOADED, which installs the loaded list, or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist; onCreate and onRestart normally pass 86400000 ms, that is 24
     * hours.
     */
    private void loadPlaylistIfStale(long ageTime) {
        Intent service = new Intent("com.MiviVan.Audio391192.PlaylistManager.action.LOAD", null, this,
                Audio391192_PlaylistManager.class);
        service.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391192_playlist.json");
        service.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", ageTime);
        startService(service);
    }

    /**
     * Binds the list to the adapter and scrolls to the saved position, then serves a pending
     * auto-play request. Nothing is started while audioService is null; the request then waits for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as its listener in every role;
        // later calls only swap in the current playlist, which may be a new instance after a load
        // or expansion.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio391192));
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }
        restoreListPosition();

        // start the requested track or the first track, if pending
        if (playlist != null && audioService != null) {
            boolean playingThis;
            // A requested track plays only when the service is stopped, or paused on a different
            // list. For example, with autoPlayTrack 2 and the service stopped, track 2 starts;
            // with the service playing any list nothing starts, yet autoPlayTrack is still reset
            // to -1, so that request is dropped.
            if (autoPlayTrack >= 0) {
                playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // The first-track request follows the same rule and is cleared below whether or
                // not it started playback.
                playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Starts the track at index through the service. The playlist's current index is moved first,
     * even when the method then returns because the adapter has no item there or the service is
     * not yet bound. The service is handed this playlist with startPosition 0 and autoStart false,
     * and the play intent carries the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null)
            item = (AudioItem) a.getItem(index);
        if (item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        // The intent uses the service's own play action and class, so startService reaches the
        // same service the screen binds to.
        Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        service.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
        startService(service);
        // Dropping the cached title view makes the next setTrackTitle look the view up again.
        trackTitleView = null;
        // If the screen is not bound yet, the same intent is used to bind and the controls are
        // drawn later in onServiceConnected; when already bound they are redrawn at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            updatePlayerUi();
    }

    /**
     * Restores the scroll position saved by saveListPosition, defaulting to the top row, 0, when
     * nothing was stored. getPreferences keeps this value in a file private to this activity
     * class, apart from the named file that getPrefs opens for the modes.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Stores the first fully visible row together with the list's playback state and current
     * index. NO_POSITION, which the layout manager returns when no row is fully visible, is stored
     * as 0. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
                listPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, listPosition);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu can start the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred start, so a finished or
     * failed expansion does not restart the animation the next time the menu is created.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Finds the total-time label on first use and keeps it; if the layout has no such label the
     * text is not shown.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label that the blink also toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. The seek bar is looked up on
     * every call because onStop clears the field. With no service, or a service on another list,
     * the controls are reset to a disabled bar, 0:00 times and the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, and progress is set in the same units
                    // that getPosition reports.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when there is no title view yet, no recorded
                    // text, or the no_track text, so a title already set from a now-playing
                    // broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String formattedTime;
                    // -1 from getPosition means no position is known; bar and label then show the
                    // start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTime(formattedTime);
                    // Duration is read again for the label, and -1 again shows 0:00.
                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second poll only while playing; the poll stops itself once
                    // playback ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // A fresh listener is set on each redraw. Only user drags act on it: the service
                // seeks only while it still plays this list, but the label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // A blink left over from a paused state is stopped so the reset label stays
                // visible.
                resetTimeBlink();
                // Rows are redrawn so they reflect the reset player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when both the service and this list exist and the service's list is the same as
     * this one by isSameAs; most broadcasts and controls act on this screen only while it holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stops the blink and makes the label visible. The Paused state starts the blink again.
     */
    private void resetTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the text before touching the view, so statusText stays current for saved instance
     * state even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Keys in the activity-private preferences written by saveListPosition and read by
     * restoreListPosition.
     */
    private final static String LIST_INDEX_KEY = "listIndex";
    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String CURRENT_TRACK_KEY = "currentTrack";

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio391192_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array.
     */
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the shuffle icon and tint for a mode. SEQUENTIAL resets the icon and uses
     * secondaryColor; SHUFFLE keeps the current icon and uses primaryColor; any other mode resets
     * the icon and uses secondaryColor, returning early because its tint is already applied.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat icon and tint: OFF shows the plain repeat icon in secondaryColor, ONE_TRACK
     * the repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor. The SRC_IN filter
     * after the switch is the one that stays on the view for the three named modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, then redraws the indicator,
     * stores the mode under PLAYLIST_MODE in the named preferences and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String extraMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is shuffled on its own only when hasSameOrder reports that its
            // order differs from this list's; a list already in this list's order is left as it
            // is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    /**
     * Pushes the repeat mode to the service first, whichever list it holds, then to this list, the
     * indicator and REPEAT_MODE in the named preferences, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String extraMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    /**
     * Resolves the repeat mode with the stored preference first. loadRepeatMode returns null only
     * when the preferences cannot be opened, because a missing key already yields OFF, so the
     * playlist and service fallbacks apply only then. For example, on first run with nothing
     * stored the result is OFF even if the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order for shuffle: the stored PLAYLIST_MODE, which is SEQUENTIAL when missing, and only
     * with null preferences the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // keeps the service's playlist position when the freshly loaded playlist replaces it
    private void syncPlaylistWithService(Playlist newList) {
        // Hands newList to the service in place of its current list. If the service's list neither
        // matches the old list nor is the same as newList, the method returns and the service
        // keeps its list. Every path that reaches the end gives newList the service's playback
        // state, when the service had a list, and gives the service newList with startPosition 0.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is used only if the item there is the one the service
                    // reports as current. Otherwise the current item is searched in newList, first
                    // as an item and then by uri; for example, if the service's index 3 no longer
                    // holds its current track and that track sits at index 5 in newList, the
                    // result is 5, and no current item gives -1.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1)
                                index = newList.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }
                    // An index outside newList, -1 included, leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name, then checks that the file exists at
     * the path the service gives; the disk check runs on the calling thread, which in
     * CacheSyncTask is the background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Listens, from onStart to onStop, for the two result broadcasts of the set-ringtone service;
     * neither result changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(broadcast)) {
            } else if ("com.MiviVan.SetRingtoneService.ERROR".equals(broadcast)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies replies from the playlist manager; it is registered only between onStart and onStop,
     * so replies sent while the screen is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the list this screen held until now: the service is re-pointed at the new
                // list only if it had none or held that old list.
                boolean needRestore = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are captured before the swap and set on the loaded list, so
                // the modes stored with the file do not override the ones this screen resolves.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio391192_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the list is redrawn, so the rows show the index carried
                    // over from the service.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once through the manager.
                    savePlaylist();
                    if (needRestore) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // As in onServiceConnected, a service paused on this list starts the blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // No usable saved file: the list is rebuilt from the resources, and that expansion
                // replies with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                // Same sequence as PLAYLIST_LOADED without the save, since the expansion request
                // carries the save flag, and without the redraw of the player controls.
                boolean needRestore = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio391192_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needRestore) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the animation whether or not an expanded list was returned.
                stopRefreshAnimation();
            } else if ("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
            } else if ("com.MiviVan.Audio391192.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
                String ps = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (ps != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException for any other name; only an expansion error changes
                    // the screen, by ending the refresh animation.
                    PlaylistStatus state = PlaylistStatus.valueOf(ps);
                    switch (state) {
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

    /**
     * Mirrors the service's broadcasts on the controls while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is unbound or holds a different list,
            // so playback of another list does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws for a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows pause and resets progress and time, so the controls
                    // look active before the first position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting; the title is cleared to empty unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing does a full redraw, which also starts the one-second progress poll,
                    // and ends any blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows play and starts the blink, which runs until a later state calls
                    // resetTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing, and nothing happens
                // before the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                // Example: an empty text gives no_track; a non-empty text while the service is
                // stopped and the title is not no_track gives an empty title; any other text is
                // shown as sent.
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                // a stopped player clears the title unless it already shows "no track"
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    message = "";
                setTrackTitle(message);
            } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // A non-null error text replaces the title; a null one leaves it.
                String message = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with this list and the player on a background thread.
     * owner has to be set before execute, because the task reads every activity field through it.
     * The result is a Boolean that is true when any entry was changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio391192 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both cache preferences are read once per run, so a change made while the loop
                // runs applies from the next run.
                boolean enableCacheUsage = CachePreferences.isCacheEnabled();
                boolean enableCacheDownloads = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // The current item counts only if the service plays this list; otherwise
                    // AudioItem.empty() is compared against each item instead.
                    boolean checkAudioServiceState = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current = checkAudioServiceState ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isPlayingTrack = item.isSameAs(current);
                        if (owner.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // An entry with pinned set keeps it only while cache use is enabled
                            // and its file exists; otherwise setItemFlag clears it. An unpinned
                            // entry in DOWNLOADED state gets the flag when its file is usable and
                            // is set back to NONE when it is not.
                            if (cacheItem.pinned) {
                                if (!(enableCacheUsage && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableCacheUsage && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry is downloaded only with auto-download on and only for
                            // a downloadable, non-live track. An entry left PLAYING or STREAMING
                            // that is not the service's current track of this list is set to
                            // STOPPED.
                            if (enableCacheDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive())
                                    owner.cacheService.requestDownload(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!checkAudioServiceState || !isPlayingTrack)) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry is set from the service whether or not the
                        // cache had an entry for it: STREAMING or PLAYING while playing, chosen by
                        // isStreaming, PAUSED while paused; any other service state leaves it and
                        // moves on to the next item.
                        if (checkAudioServiceState && isPlayingTrack) {
                            CacheItem.CacheState playState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                playState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.cacheService.setItemStatus(uri, playState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the pinned and DOWNLOADED reconciliation runs; play
                    // states are left as they are.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (owner.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (enableCacheUsage && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enableCacheUsage && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Skipped when cancelled or when no entry changed; otherwise the list rows are redrawn
            // if the adapter exists.
            boolean changed = (Boolean) o;
            if (isCancelled() || !changed)
                return;
            if (owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, opened by name so any code using
     * the same name reads the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null only when no preferences are available, and a missing key yields OFF; a stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL when the key is missing.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private final static String AUDIO_ACTIVITY_PREFERENCES = "com.MiviVan.AudioActivity";

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused, so onPrepareDialog and
     * onSaveInstanceState read its views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, saved and restored so the dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by showTrackInfo, read by onPrepareDialog and kept
     * in saved instance state.
     */
    String
            trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog shows; saved as a parcelable so
     * onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL last reported as failing; volatile, so a write from another thread is seen by the
     * next read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; decides whether
     * onPrepareDialog fills the dialog and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Set by audioConnection and cleared in onDestroy; callers check it for null before use.
     */
    private AudioService audioService;

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * with commas between those present, then the uri when hasUrl is true; without a title only
     * the uri is used. Example: title Song, artist Ann and album Live with no year give Song (Ann,
     * Live). The result is always wrapped in the listening_to string, with an empty track text for
     * a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String a = item.artist;
                String b = item.album;
                String y = item.year;

                boolean hasA = a != null && a.length() > 0;
                boolean hasB = b != null && b.length() > 0;
                boolean hasY = y != null && y.length() > 0;

                trackTitle = item.title;
                if (hasA || hasB || hasY) {

                    trackTitle += " (";
                    if (hasA) {
                        trackTitle += a;
                        if (hasB)
                            trackTitle += ", " + b;
                        if (hasY)
                            trackTitle += ", " + y;
                    } else if (hasB) {
                        trackTitle += b;
                        if (hasY)
                            trackTitle += ", " + y;
                    } else if (hasY) {
                        trackTitle += y;
                    }
                    trackTitle += ")";
                }

                if (item.hasUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }

            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    // build and show dialog
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the task and pending item first, then posts the work to the main thread handler,
        // since this is reached from the stream task's onLoaded callback; the progress dialog is
        // removed before the info dialog is shown.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String heading, message;
                    // Null or empty metadata shows just the item title; otherwise the heading adds
                    // the stream's song title after a blank line, and the message lists online
                    // status, current and unique listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        heading = item.title;
                        message = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        heading = metadata.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;

                        message = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    // The fields carry the content: onPrepareDialog reads them when showDialog(2)
                    // runs, and artist, album and year are blanked so values from an earlier track
                    // do not show.
                    trackInfoTitle = heading;
                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system's write settings screen
        if (requestCode == 50) {
            // Request code 50 is the one requestSettingsPermission uses. With the permission now
            // granted and a request pending, the flow continues to the storage permission step;
            // without it the pending request is dropped.
            if (canWriteSettings()) {
                if (ringtonePermissionSet != -1 && ringtonePermissionPosition != -1)
                    requestWritePermissionAndSet(ringtonePermissionSet, ringtonePermissionPosition);
            } else {
                ringtonePermissionSet = -1;
                ringtonePermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track position and group ids the action, as set in onCreateItemContextMenu.
        // A position of -1 is passed to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {

            // Track info: the item is kept as pendingItem and the progress dialog shown;
            // onPrepareDialog then starts the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Set-as entries: without the write-settings permission the user is first sent through
            // requestSettingsPermission, which resumes in onActivityResult; with it the storage
            // permission step follows directly. Groups 2 and 3 repeat this with their own set
            // value.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestWritePermissionAndSet(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestWritePermissionAndSet(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestWritePermissionAndSet(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;

            // Shares the item's text as plain text through ACTION_SEND; a missing item or playlist
            // shows an error toast instead and no share activity starts.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String nowPlaying = buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, colorPrimaryValue));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download and then play, for downloadable, non-live items only: a PLAY intent for
            // AudioService, carrying the track index, player type, playlist id, manager prefix,
            // title and a pending load of the playlist file, is wrapped in a PendingIntent and
            // given to the cache service together with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        // Android matches PendingIntents by their intent and ignores extras, so a
                        // distinct request code from IdGenerator keeps each PendingIntent separate
                        // from earlier ones.
                        int cacheQueueRequestId = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio391192_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        // the playlist may have to be loaded before the track can play
                        Intent playlistIntent = Audio391192_PlaylistManager.createLoadIntent(this,
                                "Audio391192_playlist.json");
                        playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent cachePlayIntent = PendingIntent.getService(this, cacheQueueRequestId, playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise AudioCacheService is started with the uri, the autoplay flag
                        // and the pending play intent as extras.
                        if (cachePlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item1.uri, false, true, cachePlayIntent);
                            } else {
                                Intent service = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.MiviVan.extra.FROM_URI", item1.uri);
                                service.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                service.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", cachePlayIntent);
                                startService(service);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: same eligibility as above, with autoplay false when the service has
            // to be started by intent.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        if (cacheService == null) {
                            Intent service = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.MiviVan.extra.FROM_URI", item1.uri);
                            service.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(service);
                        } else {
                            cacheService.requestDownload(item1.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            // Both groups play the selected track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause applies only when the service plays this list and position is its current
            // track; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            // Stop, under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            // Resets a track's saved play position to 0: the current track of this list is also
            // sought to 0 in the service, and any other track only has its cache value reset,
            // which needs the bound cache service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, directly through the bound service or by starting
            // AudioCacheService with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (cacheService == null) {
                            Intent service = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.MiviVan.extra.FROM_URI", item1.uri);
                            startService(service);
                        } else
                            cacheService.deleteCachedFile(item1.uri);
                    }
                }
                break;

            // Groups not handled here go to the base class; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is kept for registering receivers in onStart and removing
        // them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio391192_activity_title);
        // The music controls are inflated from a ViewStub; setInflatedId(-1), the value of
        // View.NO_ID, leaves the inflated root with the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wires the transport and indicator buttons to onClick; any button absent from the layout
        // is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // The layout must contain the recycler view, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (colorPrimaryValue == -1)
            colorPrimaryValue = ThemeHelper.getThemeColor(this);

        boolean gettingInfo = false;
        // Restores dialog, fetch and refresh state so a recreated screen can reopen the track info
        // dialog or resume a pending fetch; a restored statusText is shown at once as the title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the screen does not repeat
        // an auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from the saved file, and any
        // other list is built here from the four resource arrays and shown. While the manager is
        // busy no new request is sent; only the flags are recomputed on a fresh start, and the
        // animation restarts if it is expanding.
        if (!Audio391192_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio391192_track_types, R.array.Audio391192_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a dialog in progress must not wait for a reload, so take any saved list
                loadPlaylistIfStale(showingTrackInfo || gettingInfo ? 0L : 86400000L);
            } else {
                // Built with the same key and id that expandPlaylist uses, and with the resolved
                // shuffle and repeat modes.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.key = "Audio391192/playlist_28";
                Playlist.PlaylistBuilder tracks = pb.fromResources(this, R.array.Audio391192_track_files,
                        R.array.Audio391192_track_titles,
                        R.array.Audio391192_track_descriptions,
                        R.array.Audio391192_track_types);
                tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio391192_track_types,
                        R.array.Audio391192_track_files);
            }
            if (Audio391192_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * True for any non-null value other than lastBadHtml; a null value gives false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Creates the managed dialogs that showDialog opens. Dialog 2 is the track info dialog, built
     * once around trackInfoView and refilled by onPrepareDialog on every show; dialog 3 is the
     * indeterminate progress shown while info is fetched, and removeDialog(3) discards it so each
     * fetch gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            // Both closing paths clear showingTrackInfo, so a
                                            // later recreation does not reopen the dialog.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                ).
                                setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                ).
                                create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item; with no task running the cancel only dismisses the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu: the share action is forced onto the toolbar with its icon when
     * enabled and removed otherwise, and the refresh item is kept only when needRefreshAction is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh animation asked for before this menu existed starts now that refreshItem
            // is known.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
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
     * Cancels a running info fetch and drops the item and service references before the activity
     * goes away.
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
     * Handles the options menu. Repeat choices need a playlist and report unhandled without one;
     * the shuffle choices are applied and, with processed left false, still passed on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it after PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else
                    processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else
                    processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else
                    processed = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // The share text prefers what the service has loaded: its title unless it is
                // no_track, followed by the item uri when the item has one. Without a service
                // track the playlist's current item is used, and an empty result falls back to the
                // theme display name.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, colorPrimaryValue));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                // Stop goes to the service whichever list it plays.
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Only a dialog opened through showTrackInfo is filled. The title falls back to
                // track_has_no_title; each of the artist, album, year, shoutcast and description
                // sections shows its heading, divider and text together when its text is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    View line, heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Posted to the scroll view's queue so the saved offset is applied
                            // after the pending layout of the dialog.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // The progress dialog starts the fetch for pendingItem: live items query the
                // stream for metadata, and other items have their tags read from an asset or from
                // the uri. The error paths remove dialog 3 through the handler.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // hasNewHtml compares the uri with lastBadHtml, which onError fills with
                        // the stream URL it reports. When they match, the stream fetch is skipped
                        // and empty metadata is shown.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // onLoaded follows with StreamMetadata.empty().
                                    lastBadHtml = html;
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The tags could not be read.
                                if (info == null) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                return;
                                }
                                infoTask = null;
                                pendingItem = null;
                                // Tag results are handed to Audio391192TrackInfoReadyListener
                                // along with the item, after the task and pending item are
                                // cleared.
                                new Audio391192TrackInfoReadyListener(Audio391192.this, item).onTrackInfo(info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // Asset path: the playlist folder and the file name joined by a
                                // slash, or the name alone when the folder is null or empty. For
                                // example folder music and uri track.mp3 open music/track.mp3.
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, and the progress dialog is
                    // removed.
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
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the resolved modes. For example, a stored REPEAT_MODE
     * of ONE_TRACK checks repeat_mode_single; any mode other than ALL_TRACKS and ONE_TRACK checks
     * repeat_mode_off, and any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                item = submenu.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (rm) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set values that requestWritePermissionAndSet passes. A grant
     * starts the set-ringtone service for the stored position, and a denial does nothing visible;
     * the pending request is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(ringtonePermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(ringtonePermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(ringtonePermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtonePermissionSet = -1;
        ringtonePermissionPosition = -1;
    }

    /**
     * Runs only for expandable playlists: an EXPANDED manager status leads to a fresh expansion,
     * and SAVED to reloading the file if it is older than 24 hours; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio391192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, fetch and refresh state under the same keys onCreate reads. The dialog's
     * scroll offset is read live from its scroll view only while the dialog shows; otherwise no
     * offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is stored only while a fetch is running; its presence tells onCreate a fetch
        // was in progress.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type preference, binds the audio and cache services once, and registers
     * the three receivers on the local broadcast manager, which delivers only broadcasts sent
     * within this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together; BIND_AUTO_CREATE creates a service that is not running
        // yet. The audio intent carries the START action and player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has cleared it, so repeated starts do not
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio391192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Draws the controls from whatever service reference is held now; onServiceConnected draws
        // them again once the binding completes.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio391192_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are reset so onStart binds
        // anew.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // The title view and seek bar are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Applies a toolbar swatch: a primary of -1 leaves the controls background unchanged, and the
     * secondary colour, -1 included, is passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent service;
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service even if it was playing another list, and
                // asks for this list's current index, or 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.MiviVan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    service = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    service = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, skip requests go to the service; otherwise only
                // this list's current position moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    service = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    service = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Resolves the two control colours and tints the controls. With secondary -1 the primary
     * colour comes from the toolbar theme, or keeps its previous value when no theme is set; any
     * other value becomes the primary colour. secondaryColor is then derived from the theme for
     * that primary, or equals it without a theme.
     */
    private void applyThemeColors(int secondary) {
        if (secondary == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                secondary = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = secondary;
            }
        } else
            primaryColor = secondary;
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }
        // Play, pause, skip, title and times use primaryColor; shuffle and repeat start in
        // secondaryColor until their indicator methods tint them per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * Second step of a set-as request, which needs WRITE_EXTERNAL_STORAGE. The set and position
     * are stored first so a permission answer can resume the request. Without the permission a
     * rationale dialog appears when the system advises one, and the permission request uses the
     * set value as its request code; with it, the service starts and the pending request is
     * cleared.
     */
    private void requestWritePermissionAndSet(int set, int position) {
        ringtonePermissionSet = set;
        ringtonePermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The stored set value becomes the request code, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Audio391192.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            ringtonePermissionSet);
                                } else {
                                    ringtonePermissionSet = -1;
                                    ringtonePermissionPosition = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ringtonePermissionSet = -1;
                                ringtonePermissionPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, set);
            return;
        }
        // Set values 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
        // starts nothing.
        switch (set) {
            case 1:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        ringtonePermissionSet = -1;
        ringtonePermissionPosition = -1;
    }

    /**
     * First step of a set-as request when the write-settings permission is missing: a dialog
     * explains it and, on OK, opens the system screen for this package with request code 50, which
     * onActivityResult handles. Refusing or cancelling drops the pending request.
     */
    private void requestSettingsPermission(int set, int position) {
        ringtonePermissionSet = set;
        ringtonePermissionPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.MiviVan"));
                            startActivityForResult(intent, 50);
                        } else {
                            ringtonePermissionSet = -1;
                            ringtonePermissionPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtonePermissionSet = -1;
                        ringtonePermissionPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by which; cancelling the dialog goes
     * to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions treat the permission as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reports telephony unless the device says its phone type is NONE; a missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or an unmounted state gives false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the set-ringtone service for a track after checks in this order: external storage
     * mounted, playlist present, valid index with an item, not a live stream, and telephony for
     * the ringtone type only. Each failed check shows a long toast naming the problem.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (hasExternalStorage()) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                String message = null;
                if (item != null) {
                    if (item.type.isLive()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        }
                    }

                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                }
                if (message != null)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                String message = getString(R.string.error_no_playlist);
                if (message != null)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            if (message != null)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; only the three RingtoneManager types are accepted, and
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int ringtoneVerb;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneVerb = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneVerb = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneVerb = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneVerb);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry uses the action as group id and the track position
     * as item id, which onContextItemSelected reads back. An invalid index yields an empty menu; a
     * null item gets the generic header and no info entry but still the set-as and share entries,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
