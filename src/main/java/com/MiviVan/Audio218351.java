/*
 * Hosts an audio playlist screen: a scrolling list of tracks above play, pause, previous, next,
 * shuffle and repeat controls that drive a separately running AudioService. onStart binds to
 * AudioService and AudioCacheService and registers local broadcast receivers; onStop saves the
 * playlist, unbinds both services and unregisters the receivers. The playlist is built from
 * resource arrays in onCreate, or it is loaded or expanded by the Audio218351_PlaylistManager
 * service. That service hands the result over through its static loaded-playlist slot and
 * announces it with a broadcast to PlaylistManagerReceiver. Playback state comes back through
 * AudioServiceReceiver and the bound service, and shuffle and repeat modes are kept in shared
 * preferences. Long-pressing a row offers actions such as setting a track as ringtone,
 * notification or alarm sound, sharing it, or fetching its info into a dialog.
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
 * Listens for clicks on the player control buttons. As the PlaylistAdapter's item-click and
 * context-menu listener, it also receives row taps and long-presses, identified by their position
 * in the playlist.
 */
public class Audio218351 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Builds the lower-case key "audio_event" on each call.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    private static boolean sEnabled = true;
    /**
     * Set when the player binding connects and cleared only in onDestroy, so code that uses it
     * checks for null first.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and are
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Reconciles cache records with the playlist off the UI thread; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share fallback passes
     * it to ThemeHelper.getDisplayName.
     */
    int accentColor = -1;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog: showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog shows each section only when its
     * text is non-empty.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    private int toolbarColor;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
     * parcelable, so after recreation onCreate knows a fetch was under way and loads the playlist
     * with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Compared with a track URI by isNewHtml and saved and restored with the instance state;
     * declared volatile so a write on any thread is seen by readers on others.
     */
    volatile String
            lastHtml;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel both clear it.
     */
    boolean
            showingTrackInfo;
    /**
     * autoPlayPending asks for track 0 to start once playlist and service are both ready,
     * retainingInstance marks a configuration-change hand-off, needRefreshAction keeps the refresh
     * menu item, progressPending remembers a refresh progress request made before that item
     * existed, and playlistExpandable records whether the playlist comes from the manager service.
     */
    private boolean
            autoPlayPending,
            retainingInstance,
            needRefreshAction,
            progressPending,
            playlistExpandable;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; other methods
     * compare it with the no-track string.
     */
    private String statusText;
    /**
     * pendingRequestCode and pendingTrackIndex hold a ringtone, notification or alarm request
     * (codes 1 to 3) while a permission is being asked for, and -1 means none pending.
     * autoPlayTrack is the track index from the launching intent, -1 when absent.
     */
    private int
            pendingRequestCode = -1,
            pendingTrackIndex = -1,
            primaryColor = -536870913,
            secondaryColor = -536870913,
            autoPlayTrack = -1,
            lastRotation = -1;
    /**
     * bindRequested is set as soon as a bind starts so onStart does not bind twice before
     * onServiceConnected runs. serviceBound is set by that callback. onStop clears both. The
     * enabled flags decide which context menu and options entries appear.
     */
    private boolean
            serviceBound = false,
            bindRequested = false,
            ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareInContextMenu = false,
            shareInOptions = false,
            blinkVisible = false;
    TrackInfoTask trackInfoTask;
    private CacheLoadTask cacheStatusTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreateOptionsMenu only when the refresh action is wanted; show and hide refresh
     * progress act on it only when non-null.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView
            currentTimeView,
            totalTimeView,
            titleView;
    private ImageButton
            playButton,
            pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * One reused Toast, so a rapid second message replaces the first instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reconciles this screen with the player service once the binding connects: it refreshes the
     * controls, lines up the two playlists and starts any auto-play that was waiting for the
     * service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object; it is read once per connection
            // and cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused session of this playlist resumes its blinking time display after the
            // activity is recreated.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist takes ours but is told not to start on its own. A
                // service holding an equivalent list (isSameAs) lends us its instance, so the
                // activity and the service share one current index and playback state.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A specific auto-play index wins over the plain auto-play flag; both are consumed
                // here so a later connection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed here because the modes may now come from the service or the
            // adopted playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }


    };
    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" file and
     * mergeAndDelete is called with the activity-specific file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio218351_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the cache status task along with the connection.
            cacheStatusTask = null;
        }


    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink. blinker.start is called when playback of this playlist is paused, and stopBlinking
     * stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                View textView;
                if (blinkVisible) {
                    textView = currentTimeView;
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView = currentTimeView;
                    textView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }

        }
    });


    /**
     * Moves the seek bar and time label once per run and posts itself again after 1000 ms only
     * while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none. The bar gets -1, which ProgressBar
                // clamps to its minimum, and the label reads 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };

    /**
     * The playlist shown by the adapter. It may be replaced by the service's own instance or by
     * one delivered by the playlist manager.
     */
    private Playlist playlist;

    /**
     * Builds the share text for a track. For title "Song", artist "Ann", no album and year "1999"
     * the result is "Song (Ann, 1999)", followed by a space and the URI when the item has a URL,
     * all inserted into the listening_to string. Parts are joined with ", " only between present
     * values. An untitled item falls back to its URI, and a null item formats an empty
     * description.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            desc = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                desc += " (";
                if (hasArtist) {
                    desc += artist;
                    if (hasAlbum) {
                        desc += ", " + album;
                    }
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            desc += year;
                        }
                    }
                }
                desc += ")";
            }
            if (item.hasUrl()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            desc = item.uri;
        }

        String format = getString(R.string.listening_to, desc);
        return format;
    }

    /**
     * The accepted values 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int res = 0;
        switch (soundType) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(res);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for scroll state.
     */
    private SharedPreferences getPrefs() {
        String mode = "com.MiviVan.AudioActivity";

        return getSharedPreferences(mode, MODE_PRIVATE);

    }

    /**
     * Reports telephony when no TelephonyManager is returned or the phone type is anything but
     * PHONE_TYPE_NONE; ringtone options depend on it.
     */
    private boolean hasTelephony() {
        boolean ret = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            ret = true;
        } else {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Before API 23 no runtime grant exists, so this returns true; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service gives. It is called from CacheSyncTask's background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Passing -1 takes the primary color from the toolbar theme; if that theme cannot be resolved,
     * primaryColor keeps its previous value. The secondary color defaults to the primary and is
     * derived from it when the theme resolves. Play, pause, previous, next, title and both time
     * labels take the primary color, and the shuffle and repeat indicators the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = color;
            }

        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        View textView = findViewById(R.id.track_title);
        if (textView != null) {
            ((TextView) textView).setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            ((TextView) textView).setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            ((TextView) textView).setTextColor(primaryColor);
        }
    }

    /**
     * Shuffle on tints the current icon with the primary color; sequential and any other mode
     * restore the shuffle icon with the secondary tint, the same look as idle.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the repeat icon in the secondary tint, one-track swaps in the repeat-one icon, and
     * all-tracks shows the repeat icon; both active modes end with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Null is never new; any other string is new when it differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit for
     * the manager to apply. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.MiviVan.Audio218351.PlaylistManager.action.LOAD", null, this, Audio218351_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218351_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True when the service's playlist isSameAs ours, whatever its playback state; false while the
     * service or playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Looks the seek bar up again on each call, because onStop drops it. With no service, or a
     * service on another playlist, everything resets to 0:00 and "no track" and the list is
     * redrawn. Otherwise the bar's maximum becomes the track duration, times and title are filled,
     * and the progress updater is scheduled while playing.
     */
    private void updatePlayerUi() {
        boolean isPlaying = isPlayingCurrentPlaylist();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaying) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when there is no title view yet,
                    // no status text, or the no-track text, so a now-playing text from a broadcast
                    // is not overwritten.
                    if ((this.titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; otherwise
                // the drag just moves the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio218351.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it must be
     * set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MiviVan.Audio218351.PlaylistManager.action.SAVE", null, this, Audio218351_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218351_playlist.json");
        Audio218351_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the view up lazily and caches it; without the view the text is dropped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Action 1 is ringtone, 2 notification and 3 alarm. The pending fields are stored first
     * because a permission prompt finishes later in onRequestPermissionsResult, which uses the
     * action as request code. Without WRITE_EXTERNAL_STORAGE a rationale dialog or a direct
     * request is shown; with it the sound is set at once.
     */
    private void startSoundSetting(int action, int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE;
                            // showPermissionDialog gives both buttons this listener, so the button
                            // is told apart by this value.
                            case -1:
                                ActivityCompat.requestPermissions(Audio218351.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            }
        } else {
            // Permission already held: 1, 2 and 3 map to the RingtoneManager types, and the
            // pending values are cleared because no callback will follow.
            switch (action) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands the playlist to the player service, keeping the current track when the service plays an equivalent list.
    private void adoptPlaylist(Playlist p) {
        if ((audioService != null) && (p != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list does not match ours and is not equivalent to the new
                // one, the method returns and the service keeps its own list.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(p)) {
                        return;
                    }
                    // The new list's current index is taken from the service's list when that
                    // index still points at the service's current item. Otherwise the item is
                    // searched by identity and then by URI. For example, a playing track at index
                    // 4 in the old order and index 2 in the new one makes index 2 current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = p.indexOf(item);
                            if (index == -1) {
                                index = p.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the UI shows it as playing
                // or paused.
                p.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    /**
     * Does nothing until the current-time view has been looked up; afterwards the label is left
     * visible so a stop during an invisible phase does not hide it.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finishes a track-info fetch: the task and pending item are cleared first, then the dialog
     * work is posted to the UI thread. For a stream whose metadata has a song title, the dialog
     * title is the item title, a blank line, then the song; for example "Radio One" and "Ann -
     * Song" give "Radio One", an empty line and "Ann - Song". Artist, album and year are cleared
     * for every item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String br = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Empty metadata is recognised by reference to StreamMetadata.empty(), so only
                    // real metadata fills the listener, bitrate and status lines.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        trackInfoTitle = metadata.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + br + br + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String listeners = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = listeners + br + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                br + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                br + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                br + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 is removed before dialog 2 is shown, so the progress dialog is gone
                    // when the info appears; onPrepareDialog then copies the fields into the
                    // views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both our playlist and the service's. The service's list is reshuffled
     * only when its order differs from ours, so a shared instance already shuffled above is not
     * shuffled twice. The mode name is written with commit, which writes synchronously before
     * returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

    }

    /**
     * Both buttons share one click listener, and cancelling the dialog runs the separate cancel
     * listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty or null text shows nothing; the Toast is created once and its text swapped on later
     * calls.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Sets the mode on the service and our playlist, refreshes the indicator and stores the mode
     * name; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }


    }

    /**
     * Starts an expansion by the playlist manager. An empty placeholder playlist carrying the key,
     * origin, modes and id goes through the static slot, and the resource array ids describing the
     * tracks go in the intent. The result is saved and announced as PLAYLIST_EXPANDED. Refresh
     * progress is shown until that broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.MiviVan.Audio218351.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218351_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio218351/playlist_23";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio218351_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218351_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218351_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218351_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218351_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218351_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        startService(intent);
        showRefreshAction();

    }


    /**
     * Falls back to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw
     * IllegalArgumentException. The result is null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Same rules as the shuffle loader, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * The stored preference wins. Because the loader supplies OFF when the key is missing, the
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = loadSavedRepeatMode();
        Playlist.RepeatMode repeat;
        if (savedMode != null) {
            repeat = savedMode;
        } else {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Stored preference first, defaulting to SEQUENTIAL; the remaining fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle;
        Playlist.ShuffleMode savedMode = loadSavedShuffleMode();
        if (savedMode != null) {
            shuffle = savedMode;
        } else {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Scrolls to the row saved by saveScrollState, or row 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);

            }

        }

    }

    /**
     * Stores the first fully visible row (-1, nothing fully visible, becomes 0), plus the
     * playlist's playback state and current index when a playlist exists.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Creates the adapter the first time and afterwards swaps the playlist into it, then restores
     * the scroll position. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so a track already playing or paused in this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218351));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }
        restoreScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when nothing was started, so it is not
                // replayed later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no pending auto-play the flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * Records the text even when the view is missing, because updatePlayerUi and the receivers
     * read statusText.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Looks the view up lazily; the blinker toggles this same view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    /**
     * Collapses the refresh action view and forgets any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;

    }

    /**
     * When the menu item does not exist yet, the request is remembered in progressPending and
     * replayed by onCreateOptionsMenu; the flag is also saved across recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String extStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(extStorageState)) {
            result = true;
        }
        return result;
    }

    /**
     * Marks the track current, looks it up through the adapter, hands the playlist to the service
     * and sends a play intent with the index. Nothing is sent when the adapter or item is missing
     * or the service is not bound yet. The title view is dropped so setTrackTitle looks it up
     * again. A fresh bind reuses the play intent, and an existing binding just refreshes the
     * controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Stores the pending request, then on confirmation opens the system screen that grants this
     * package write access to system settings. Request code 50 brings the user back to
     * onActivityResult, which resumes the sound setting.
     */
    private void requestWriteSettings(int action, int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.MiviVan"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }


        });

    }

    /**
     * Rejects the request when external storage is not mounted, there is no playlist or the index
     * is invalid, with a long toast for each case. Live streams cannot become sounds, and the
     * ringtone type also needs telephony. Otherwise the item, folder and type go to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String s = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else {
                        if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218351_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Asks the shared checker whether the parent is reachable for the "material" theme family.
        return themeChecker.isReachable(this, "material");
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
     * A vibrant color other than -1 paints the music control bar. The toolbar background color
     * goes to applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarBackgroundColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarBackgroundColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen resumes the stored request only when both
        // pending values are set and the grant now holds; a refusal clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    startSoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id through nested checks: play, pause and stop need a bound service,
     * while previous and next fall back to moving through the local playlist when the service is
     * on another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        // Previous and next are sent to the service when it plays this playlist;
                        // otherwise the local current index moves and the list redraws to show the
                        // new highlight.
                        if (id == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                                startService(intent);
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
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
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
                            // Shuffle toggles between sequential and shuffle, and repeat cycles
                            // off, one track, all tracks, then off again, each with a confirming
                            // toast.
                            Playlist.ShuffleMode shuffle = getShuffleMode();
                            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            } else {
                                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                        } else if (id == R.id.indicator_repeat) {
                            Playlist.RepeatMode repeat = getRepeatMode();
                            switch (repeat) {
                                case OFF:
                                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                    break;
                                case ONE_TRACK:
                                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                    break;
                                case ALL_TRACKS:
                                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    break;
                            }
                        }
                    } else if (audioService != null) {
                        // Stop and pause are forwarded to the service as intents; without a bound
                        // service the click does nothing.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                } else if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (audioService != null) {
                // Play hands our playlist to the service and starts the current track, or track 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
                return;
            }

        }

    }

    /**
     * The menu item's id carries the track position and its group id selects the action, matching
     * how onCreateItemContextMenu adds entries. Groups 1 to 3 set sounds after checking the
     * write-settings grant, 4 shares, 6 shows info, and 11 to 19 handle download, play, pause,
     * stop, rewind and cache deletion for that track. An id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean handled = true;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startSoundSetting(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSoundSetting(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSoundSetting(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareInContextMenu) {
                        intent = null;
                        AudioItem item1 = null;
                        if (playlist != null) {
                            item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                // Shares the formatted description of the track, falling back to a
                                // listening-to text built from the app's display name.
                                String item2 = Audio218351.this.describeItem(item1);
                                if (item2.length() == 0) {
                                    item2 = Audio218351.this.getString(R.string.listening_to, ThemeHelper.getDisplayName(Audio218351.this, accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", item2);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            Audio218351.this.startActivity(intent);
                        }

                    }
                    break;
                default:
                    handled = false;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            // Remembers the item and shows dialog 3; onPrepareDialog then starts
                            // the matching info task.
                            pendingItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if ((ai != null) && ai.isDownloadable() && (!ai.type.isLive())) {
                            // Download and play: a play intent for AudioService carries the index,
                            // playlist id, manager prefix, title and a pending intent that reloads
                            // the saved playlist. Each pending intent gets a fresh request code
                            // from IdGenerator, because pending intents with equal intents and
                            // codes are matched and reused by the system. The cache service runs
                            // the download and fires the play intent afterwards, called directly
                            // when bound or started with an intent otherwise.
                            int promptID = IdGenerator.next();
                            Playlist p = playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.MiviVan.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.MiviVan.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio218351_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.MiviVan.extra.TITLE", title);
                            }
                            Intent playlistIntent =
                                    Audio218351_PlaylistManager.createLoadIntent(this, "Audio218351_playlist.json");
                            playIntent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, promptID, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(ai.uri, false, true,
                                            playPendingIntent);
                                } else {

                                    intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.MiviVan.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                    intent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);

                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        // Download only, for downloadable non-live items, through the bound cache
                        // service or a start intent when it is not bound.
                        if ((ai != null) && ai.isDownloadable() && (!ai.type.isLive())) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MiviVan.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(ai.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; otherwise the selection does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this very track of this playlist,
                // so a long-press on another row cannot stop the current one.
                case 16:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Rewinding the current track seeks the player to 0 and resets the stored
                    // cache value; for any other track only the cache value is reset. The list
                    // redraws only when something changed.
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy through the bound service, or through a start intent
                    // when the service is not bound.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MiviVan.extra.FROM_URI", ai.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(ai.uri);
                            }
                        }
                    }
                    break;

            }
            if (!handled) {
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, wires the buttons and sets up the list before restoring state.
     * Auto-play comes only from a fresh launch intent, not from a restored state. The playlist is
     * then either loaded or expanded by the manager service, or built synchronously from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoredTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218351_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own root id in place.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeColor(this);
        }
        // Restores the dialog texts, pending fetch, status text and refresh flags saved by
        // onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }
        autoPlayPending = false;
        // Skipped while the manager is already expanding, so a recreated activity does not start a
        // second load.
        if (!Audio218351_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218351_track_types, R.array.Audio218351_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                long maxPlaylistAgeMillisecs;
                // A track-info dialog that was showing or loading forces a zero age limit;
                // otherwise a saved playlist up to one day old (86,400,000 ms = 24 × 60 × 60 ×
                // 1000) is accepted.
                if (showingTrackInfo || restoredTrackInfo) {
                    maxPlaylistAgeMillisecs = 0;
                } else {
                    maxPlaylistAgeMillisecs = 86400000;
                }
                loadPlaylist(maxPlaylistAgeMillisecs);
            } else {

                // Non-expandable playlists are built directly from the four resource arrays with
                // the stored modes, and the list is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio218351/playlist_23";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio218351_track_files, R.array.Audio218351_track_titles,
                        R.array.Audio218351_track_descriptions, R.array.Audio218351_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {

            // An expansion already running keeps its flags from the restored state; only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218351_track_types, R.array.Audio218351_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio218351_PlaylistManager.isSaving(this)) {
                showRefreshAction();
            }

        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the track info view once and keeps it for onPrepareDialog. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running task and removes the dialog, so
     * the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * With sharing enabled the share item is shown as an action always (2 is
     * SHOW_AS_ACTION_ALWAYS) with a share icon; otherwise it is removed. The refresh item is kept
     * only when needed, and a deferred progress request is replayed now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptions) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
     * Stops a running info task and drops the service reference; the service bindings themselves
     * were released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();

    }

    /**
     * Refresh saves the scroll position before expanding so the list can return to it. Repeat
     * entries need a playlist and otherwise fall through to the superclass. Shuffle entries apply
     * the mode but still let the superclass see the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Playlist.RepeatMode repeat;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else handled = false;
                break;


            case R.id.share:
                String item1 = "";
                // The share text prefers the service's track title, skipping the no-track text,
                // and adds the item URL when it has one. Otherwise it describes the playlist's
                // current item, and finally falls back to the app display name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String item2 = audioService.getTrackTitle();
                    if ((item2 != null) && (item2.length() > 0) && !item2.equals(getString(R.string.no_track))) {
                        item1 = getString(R.string.listening_to, item2);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && ai.hasUrl()) {
                        if (item1.length() > 0) {
                            item1 += " ";
                        }
                        item1 += ai.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    item1 = describeItem(playlist.getCurrentItem());
                }
                if (item1.length() == 0) {
                    item1 = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", item1);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffle =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffle =
                        Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;

                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * For dialog 3 the fetch is chosen by the item. A live stream starts StreamInfoTask2 when its
     * URI is new, otherwise shows empty metadata. An asset file is read from the APK through
     * AssetInfoTask, and any other URI through StreamInfoTask. With no pending item an error
     * runnable is posted. For dialog 2 the saved texts are copied into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio218351TrackInfoLoadListener listener = new Audio218351TrackInfoLoadListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            String url = item.uri;

                            task.execute(new String[]{url});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingItem = item;
                        Audio218351TrackInfoReadyListener listener = new Audio218351TrackInfoReadyListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder prefixes the asset name, for example
                                // folder "music" and "a.mp3" open "music/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio218351ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});


                        }
                    }

                    return;
                }
                if (handler != null) {
                    handler.post(new Audio218351TrackInfoErrorRunnable(this));
                }

            }
        } else {
            // Each section (artist, album, year, stream details, description) shows its heading,
            // divider and text only when the text is non-empty, and hides all three otherwise.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (((trackInfoTitle != null) && (trackInfoTitle.length() > 0))) {

                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);

                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }


                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);

                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);

                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }

                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);

                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);

                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }

                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);

                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);

                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; scrolling before layout would have no content to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }


                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);

                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);

                    }
                }
            }

        }

    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the current modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);

                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the actions passed by startSoundSetting. A grant sets the sound for
     * the stored track. The pending values are cleared after every result, including a refusal or
     * an unrelated code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * When the playlist comes from the manager, its status decides what happens on return: an
     * expanded list is expanded again, and a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio218351_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing this instance's state forward; onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The description scroll offset is taken from the live
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once per start; bindRequested blocks a second bind
     * before the connection arrives. Broadcast receivers are registered through
     * LocalBroadcastManager, so they hear only broadcasts sent inside this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action rides on the bind intent; bindService delivers it to onBind and
            // does not run onStartCommand.
            Intent intent = new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218351.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * and unbinds both services. bindRequested covers a bind whose connection has not arrived yet.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio218351_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and refresh progress is
        // collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry uses the action as group id and the row position as item id, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }
            if ((ringtoneEnabled) && hasTelephony()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {

                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Applies playlist manager results: a loaded or expanded list replaces ours and is handed to
     * the service. A missing saved list starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because afterwards the comparison
                // would be against the new list; a service without a playlist also counts as same.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio218351_PlaylistManager.getLoadedPlaylist();
                if (p != null) {

                    // The new list takes the currently stored modes before the service adopts it.
                    // A loaded list is saved straight back to the manager's file.
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                if ("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeat = getRepeatMode();
                        Playlist.ShuffleMode shuffle = getShuffleMode();
                        Playlist p = Audio218351_PlaylistManager.getLoadedPlaylist();
                        if (p != null) {


                            playlist = p;
                            playlist.repeatMode = repeat;
                            playlist.shuffleMode = shuffle;
                            adoptPlaylist(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (samePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        hideRefreshAction();
                    } else {
                        if ("com.MiviVan.Audio218351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.MiviVan.Audio218351.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    // An unknown status name makes PlaylistStatus.valueOf throw
                                    // IllegalArgumentException.
                                    switch (PlaylistStatus.valueOf(status)) {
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
                }
            }
        }
    }

    /**
     * Reflects player broadcasts in the controls, but only while the service plays this playlist;
     * other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop blinking. Stopped resets progress and
                // clears the title unless it already reads no-track. Paused shows play and starts
                // blinking. The list then redraws so row states follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();


                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position in the broadcast moves the bar and time label; without a seek
                    // bar the update is dropped.
                    int seekPosition = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }

            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playText = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and a title
                // is shown, incoming text is blanked.
                if ((playText == null) || (playText.length() == 0)) {
                    playText = getString(R.string.no_track);
                } else if (((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!(statusText.equals(getString(R.string.no_track)))))) {
                    playText = "";
                }
                setTrackTitle(playText);
            } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves it
                // unchanged.
                String error = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's ringtone-set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MiviVan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Brings cache records into line with the playlist on a background thread; the audio field
     * must be assigned before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio218351 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            int i;
            Playlist playlist = audio.playlist;

            // Per track, a pinned item whose file is missing is unpinned, and a downloaded item is
            // pinned when its file exists or reset to NONE otherwise. With caching disabled the
            // file counts as missing.
            if ((playlist != null) && (audio.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    i = 0;

                    for (int size = audio.playlist.size(); (i < size) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem ci = audio.audioCacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean hasFile = cacheEnabled && audio.cachedFileExists(ci.fileName);
                                    if (!hasFile) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheEnabled && audio.cachedFileExists(ci.fileName);
                                    if (hasFile) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued downloadable non-live items are
                                // requested. A PLAYING or STREAMING record left on a track that is
                                // not the current one becomes STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audio.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!samePlaylist || !(isCurrent))) {
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run.
                    int size = audio.playlist.size();
                    for (i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem ci = audio.audioCacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean hasFile = (cacheEnabled) && audio.cachedFileExists(ci.fileName);
                                    if (!hasFile) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = (cacheEnabled) && audio.cachedFileExists(ci.fileName);
                                    if (hasFile) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws the list only when the task was not cancelled and some record changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                }
            }
        }


    }
}
