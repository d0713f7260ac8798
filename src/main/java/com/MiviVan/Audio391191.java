/*
 * Shows an audio playlist in a RecyclerView with playback controls and drives a bound AudioService
 * by sending it action Intents through startService. The playlist is built directly from
 * string-array resources or, when expandable, loaded and expanded by Audio391191_PlaylistManager,
 * which reports back through local broadcasts that PlaylistManagerReceiver merges into the
 * service. Shuffle and repeat modes live in shared preferences and are mirrored onto both the
 * local and the service playlist. A per-track context menu shares tracks, opens a track-info
 * dialog filled by background tasks, and sets ringtones after a write-settings and
 * storage-permission handshake. onStart binds services and registers receivers; onStop undoes
 * both.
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
 * Handles control-bar clicks plus PlaylistAdapter's row click and row context-menu callbacks;
 * refreshList passes this activity to the adapter for all three roles.
 */
public class Audio391191 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids; onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can map a result back to a ringtone type.
     */
    private static final int CONTEXT_AUDIO_FILE = 1;
    private static final int CONTEXT_AUDIO_NOTIFICATION = 2;
    private static final int CONTEXT_AUDIO_ALARM = 3;
    private static final int CONTEXT_SHARE_AUDIO = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_QUEUE_TRACK_FOR_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_TRACK_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY_TRACK_CONFIRMED = 15;
    private static final int CONTEXT_PAUSE_TRACK = 16;
    private static final int CONTEXT_STOP_TRACK = 17;
    private static final int CONTEXT_RESTART_TRACK = 18;
    private static final int CONTEXT_DELETE_TRACK_FROM_CACHE = 19;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission codes 1 to 3, so the two result paths never collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed-dialog ids for showDialog and removeDialog; they live apart from the menu group ids,
     * so DIALOG_TRACK_INFO may equal CONTEXT_AUDIO_NOTIFICATION without conflict.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Static, so a single checker serves every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and both share actions pass
     * it to ThemeHelper.getDisplayName for their fallback text.
     */
    int accentTheme = -1;
    private int swatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Carry a ringtone request across the write-settings screen and the permission dialog, whose
     * answers arrive in later callbacks; -1 means nothing pending, and each path that finishes or
     * abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tint colours for the controls; applyThemeColors overwrites both at the end of onCreate and
     * again when the toolbar swatch is ready, and the shuffle and repeat indicators pick between
     * them by mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; several paths compare
     * it with the no_track string to decide whether to overwrite it, and it survives recreation
     * through instance state.
     */
    private String statusText;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance,
     * after which both sides share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheLoadTask cacheStatus;
    private CacheSyncTask cacheTask;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested is set before bindService so a
     * second onStart does not bind again before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean menuShareEnabled = true;
    private boolean changingConfiguration;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread; info-task callbacks post
     * their UI work through it.
     */
    private final Handler handler = new Handler();
    // Loading and saving
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view acts as the spinner; null before the menu is built or
     * when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Asks for track 0 to start once both the playlist and the service exist; refreshList and
     * onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; read only on a
     * fresh start and cleared by whichever of refreshList or onServiceConnected plays it first.
     */
    private int autoPlayIndex = -1;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and carried
     * through instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and instance state keeps it across recreation.
     */
    private boolean progressPending;
    private int lastRotation = -1;
    /**
     * Each time the controller runs this, the current-time label swaps between visible and
     * invisible, so the time flashes while playback is paused; stopCurrentTimeBlink forces it back
     * to visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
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
     * Builds share text: the title, then any of artist, album and year in brackets joined by
     * commas, then the URI when hasUrl is true. With title "Song", artist "Band", year "1999" and
     * no URL it gives "Song (Band, 1999)", which is then placed into the listening_to string. A
     * track with no title uses its URI alone, and a null item gives an empty argument.
     */
    private String buildTrackTitle(final AudioItem item) {
        String result = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                result = title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // The bracket only opens when at least one of the three parts is present, so a
                // bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";

                    if (hasArtist) {
                        result += artist;

                        if (hasAlbum) {
                            result += ", ";
                            result += album;
                        }

                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasAlbum) {
                        result += album;

                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // The URI goes after a single space so it stays a separate word in the shared
                // text.
                if (item.hasUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                final String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending request first because the rationale dialog and the permission result
     * arrive in later callbacks that read those fields. With storage permission already granted it
     * sets the sound at once and clears the pending pair; otherwise it requests the permission,
     * through a rationale dialog when the platform asks for one, using requestCode so
     * onRequestPermissionsResult knows which sound type was meant.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves OK and Cancel, so which tells them
                                // apart; the negative button falls to default and drops the
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio391191.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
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
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Only the three sound group ids act here; any other code still clears the pending
            // pair below.
            switch (requestCode) {
                case CONTEXT_AUDIO_FILE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_AUDIO_NOTIFICATION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_AUDIO_ALARM:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request with the JSON file name and an age limit in milliseconds to the
     * playlist manager service; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * and is handled by PlaylistManagerReceiver. Callers pass 0 or 1000 * 60 * 60 * 24 =
     * 86,400,000 ms.
     */
    private void loadPlaylistIfStale(long minAge) {
        Intent intent = new Intent(
                "com.MiviVan.Audio391191.PlaylistManager.action.LOAD",
                null, this, Audio391191_PlaylistManager.class);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391191_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(intent);
    }

    /**
     * lastMetadataHtml holds the last stream URL whose metadata fetch failed; this returns true
     * only for a non-null URL that differs from it, so a stream that failed is not fetched again
     * until another URL takes its place. A null URL gives false.
     */
    private boolean hasNewMetadataHtml(String url) {
        if (url != null) {
            if (!url.equals(lastMetadataHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * All checks must pass: the cache service must be bound, the name non-empty, and the file at
     * the service-built path must exist. Before the cache service connects it is always false.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Track-info dialog state kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation; the keys written there are read back in
     * onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; onPrepareDialog starts the
     * fetch from it, and it is saved as a Parcelable so a recreated activity can start the fetch
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * volatile so a write made on another thread is seen by the UI thread that reads it.
     */
    volatile String lastMetadataHtml;

    /**
     * True while the info dialog is up; OK and cancel clear it, onPrepareDialog fills the view
     * only when it is set, and onCreate restores it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Shows the info dialog for a live stream, or for a track whose asset could not be opened. It
     * clears the pending fetch at once, then posts the UI work to the handler so it may be called
     * from a task callback; the title gains the current song, a stream block lists status,
     * listeners and bitrate, and artist, album and year stay empty.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes first so only the info dialog is left on screen.
                    removeDialog(PROGRESS_DIALOG);

                    // Metadata
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // With item title "Radio X" and song "Tune" the title becomes "Radio
                            // X", a blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String shoutcast;
                        // A non-zero online value counts as online.
                        shoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Each stat sits on its own line; the bitrate line ends without a
                        // separator, so no blank line trails the block.
                        shoutcast += newline;

                        int currentListeners = metadata.currentListeners;
                        int uniqueListeners = metadata.uniqueListeners;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                currentListeners, uniqueListeners);
                        shoutcast += newline;

                        int peakListeners = metadata.peakListeners;
                        shoutcast += getString(R.string.metadata_peak_listeners, peakListeners);
                        shoutcast += newline;

                        int maxListeners = metadata.maxListeners;
                        shoutcast += getString(R.string.metadata_max_listeners, maxListeners);
                        shoutcast += newline;

                        int bitrate = metadata.bitrate;
                        shoutcast += getString(R.string.metadata_bitrate, bitrate);

                        trackInfoShoutcast = shoutcast;
                    } else {
                        // Without usable metadata the stream section is empty, which makes
                        // onPrepareDialog hide it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Empty strings make onPrepareDialog hide the artist, album and year rows,
                    // which have no source on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Zero so the new dialog opens at the top instead of at an older scroll
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewMetadataHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it secondaryColor; SHUFFLE keeps the current drawable
     * tinted primaryColor; any other value resets the icon, tints it secondary and returns early.
     * SRC_IN colours only the icon's own pixels.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, updates the indicator, stores the mode name under PLAYLIST_MODE and shows the
     * message if one is given. The service playlist is reshuffled only when matches says it
     * differs from the local one; when they match, the shuffle above is taken to cover it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also apply it to the service's playlist
        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsDiffer = (playlist != null) ?
                        !servicePlaylist.matches(playlist) :
                        true;

                if (playlistsDiffer) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The enum name is stored and loadSavedShuffleMode reads it back with valueOf, so renaming
        // a constant makes a stored value throw IllegalArgumentException on read.
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor; the SRC_IN filter set after the
     * switch is the tint that stays. Any other value resets the icon in secondaryColor and
     * returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(
                    color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, updates the indicator and
     * stores the enum name under REPEAT_MODE for loadSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; cancelListener covers
     * dismissal by back or an outside touch, which fires neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of Play and Pause is visible. Playing counts only when the service also holds
     * this activity's playlist, so another playlist playing still shows Play here. The buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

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

    // Brings the service's playlist in line with a newly loaded one,
    // keeping the current track where possible
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds a playlist that
        // neither matches the current one nor isSameAs the new one, the method returns and the
        // service keeps it. Otherwise it finds the service's track: its current index if that
        // still points at the playing item, else the playing item found in the new list by
        // identity, then by URI. A playing track moved from index 3 to 5 makes 5 current.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // Try to locate the current track in the new playlist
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so it reports the same state
                // once handed over; this runs whenever the service already had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // In this class every setPlaylist is followed by startPosition = 0; keep the pair
            // together.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick messages replace each other instead of
     * queueing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means take the primary colour from the toolbar theme attribute; any other value is used
     * as is. The secondary colour is derived from the primary through the toolbar theme, or equals
     * it when the attribute is missing, in which case -1 also leaves primaryColor at its previous
     * value. Buttons, title and times get the primary colour, the shuffle and repeat indicators
     * the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeRes =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbarThemeRes));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        // Get the secondary color
        int toolbarThemeRes =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeRes), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These secondary tints can be replaced later, since the indicator updaters pick primary
        // or secondary by mode.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
     * track, and telephony for the ringtone type, showing a toast on the first that fails. Only
     * then does SetRingtoneService get the item, the playlist folder and the type; its outcome
     * arrives on the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setRingtoneOfType(int playlistIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(playlistIndex) ?
                    playlist.getItem(playlistIndex) :
                    null;

            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; a missing view is silently skipped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the request and asks the user to grant write-settings access; OK opens the platform's
     * ACTION_MANAGE_WRITE_SETTINGS screen for the package named in the URI. The outcome is checked
     * in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes with
     * setRingtoneWithPermission and its storage-permission step. Cancel or dismissal drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.MiviVan"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, then, with a service present, hands it the playlist and
     * starts its play action with the track index, so playback goes on as a started service after
     * unbinding. The item comes from the adapter, so position must be valid there, and nothing
     * plays without a service. When not yet bound it binds with the same intent; otherwise it
     * refreshes the controls at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // Update service's playlist from our own
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                // Start download and play
                final Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                intent.putExtra("com.MiviVan.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the cached view makes updatePlayerControls treat the title as stale and
                // replace it with the service's track title.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later checks and instance state
     * still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to label strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(labelId);
    }

    /**
     * Publishes an empty template playlist carrying the key, origin, current modes and this class
     * name as id through the manager's static setter, then starts EXPAND with the four resource
     * array ids and asks the manager to save afterwards. PLAYLIST_EXPANDED hides the spinner
     * started here, as does an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.MiviVan.Audio391191.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio391191_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same key as the resource-built playlist in onCreate, so both load paths produce
        // playlists under one key.
        builder.key = "Audio391191/playlist_27";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio391191_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio391191_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio391191_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio391191_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio391191_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391191_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, passing this activity as context, click listener and
     * context-menu listener, or else swaps in the current playlist; then restores the saved scroll
     * position. Auto-play runs only when both the playlist and the service exist; otherwise the
     * flags wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio391191));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist, so playback of this list is not interrupted; the index is cleared either
            // way so it fires once.
            if (autoPlayIndex >= 0) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else {
                // Without an explicit index, pendingAutoPlay starts track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * A named file shared by any activity using this name, unlike getPreferences, which is per
     * activity; it holds the repeat and shuffle modes, while the list position lives in the
     * per-activity file.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences(
                "com.MiviVan.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Because the load supplies OFF as its default, the playlist, service and
     * OFF fallbacks are reached only when getPreferences3 returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            // Get the value from the playlist
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();

        if (result == null) {
            // Get the value from the playlist
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a constant of RepeatMode.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Try to obtain a stored repeat mode
        SharedPreferences prefs = getPreferences3();

        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // Try to obtain a stored shuffle mode
        SharedPreferences prefs = getPreferences3();

        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Reads the saved first visible row from the per-activity file, defaulting to 0, the top of
     * the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully shown, an empty list
     * for example, so 0 is stored instead. The playback state name and current index are written
     * in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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
     * Lazily finds the seek bar and zeroes it along with the current-time label.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whatever the playback state;
     * callers add isPlaying or state checks where they need them.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 write-settings access is checked through Settings.System.canWrite; below that
     * this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startCurrentTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, the refresh item's action view is expanded at once; otherwise
     * progressPending makes onCreateOptionsMenu start it later.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // The menu isn't ready yet; start once it is
            startWhenReady = true;
        }

        progressPending = startWhenReady;
    }

    /**
     * Clears progressPending even without a menu so a later onCreateOptionsMenu does not restart
     * the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Re-finds the seek bar each call because onStop drops it. When the service holds this
     * playlist it enables the bar, sets max and progress from the service, shows "0:00" for a
     * reported -1, refreshes a stale title and starts the one-second progress poll while playing.
     * Otherwise it disables and resets everything, shows no_track, stops the blink and redraws the
     * list to drop row indicators.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max and progress both use the service's position units, which TimeFormatter
                    // turns into labels.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it looks stale: no cached view, no status
                    // text, or the no_track placeholder; an error message already showing is left
                    // alone.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                            TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // The updater reposts itself each second while playing, so one post here keeps
                    // the bar moving.
                    if (audioService.isPlaying()) {
                        // Run the progress listener
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // fromUser filters out the setProgress calls made by the poll and by broadcasts,
                // so they never loop back into seekTo. When the service holds another playlist a
                // drag only moves the label.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(
                                TimeFormatter.format(progress));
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

                // Show that no track is playing
                setTrackTitle(getString(R.string.no_track));
                stopCurrentTimeBlink();

                // Remove track indicators
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before SAVE starts; the
     * reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Start a service and send it this playlist
        Intent intent =
                new Intent(
                    "com.MiviVan.Audio391191.PlaylistManager.action.SAVE",
                    null, this, Audio391191_PlaylistManager.class);

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio391191_playlist.json");

        Audio391191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only acts when the time view is cached; it forces the label visible because the blink may
     * have stopped on its hidden phase.
     */
    private void stopCurrentTimeBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds nothing for a missing playlist or an invalid index. The track-info entry needs a real
     * item, the ringtone entry also needs telephony, and each sound or share entry needs its
     * enable flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Default menu title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_AUDIO_FILE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_AUDIO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_AUDIO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio391191_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whatever resultCode says, write-settings access is checked again; if granted and a request
     * is pending, it moves on to the storage-permission step, otherwise the request is dropped.
     * super runs for every code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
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
     * Play hands the service the playlist and starts its play action on the current track, or 0
     * without a playlist. Pause and Stop send their actions. Prev and Next move the service when
     * it holds this playlist; otherwise they only move the local index and redraw, without playing
     * anything.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        // Start download and play
                        final Intent intent =
                                new Intent(audioService.getPlayAction(),
                                        null, this, audioService.getClass());

                        intent.putExtra("com.MiviVan.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // User touched the Pause button
                        final Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // User had touched the Stop button
                        final Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        // User touched the Previous button
                        final Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        // User touched the Next button
                        final Intent intent =
                                new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, announcing the
                // change.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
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
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id is the track index, as
        // onCreateItemContextMenu adds them. An item id of -1 is passed to super.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // The enable flag is checked again here. Without write-settings access the request
                // goes through the settings screen first and resumes in onActivityResult; with it,
                // the storage-permission step runs at once.
                case CONTEXT_AUDIO_FILE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    CONTEXT_AUDIO_FILE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTEXT_AUDIO_FILE, trackIndex);
                        }
                    }

                    break;
                case CONTEXT_AUDIO_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    CONTEXT_AUDIO_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTEXT_AUDIO_NOTIFICATION, trackIndex);
                        }
                    }

                    break;
                case CONTEXT_AUDIO_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    CONTEXT_AUDIO_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTEXT_AUDIO_ALARM, trackIndex);
                        }
                    }

                    break;
                // trackInfoItem must be set before showDialog, because onPrepareDialog starts the
                // fetch from it and closes the progress dialog when it is null.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }

                    break;
                // The text comes from buildTrackTitle; an empty result falls back to the display
                // name for accentTheme. Errors show a toast and no share sheet opens.
                case CONTEXT_SHARE_AUDIO:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String trackTitle = buildTrackTitle(audioItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle =
                                            getString(R.string.listening_to,
                                                    ThemeHelper.getDisplayName(this, accentTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                // Only downloadable, non-live tracks qualify. A PLAY intent for AudioService
                // carries the track index, playlist id, manager prefix, optional title and a
                // PendingIntent that reloads the playlist; it is wrapped in another PendingIntent
                // for the cache service to fire after the download. Each PendingIntent takes its
                // own IdGenerator request code, since PendingIntents differing only in extras are
                // treated as the same one.
                case CONTEXT_DOWNLOAD_AND_PLAY_TRACK:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String trackTitle = audioItem.title;
                            final Intent intent =
                                new Intent("com.MiviVan.audio.action.PLAY",
                                        null, this, AudioService.class);

                            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

                            if (pl != null) {
                                intent.putExtra("com.MiviVan.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra(
                                "com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio391191_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.MiviVan.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent =
                            Audio391191_PlaylistManager.createLoadIntent(this,
                                "Audio391191_playlist.json");
                            intent.putExtra(
                                "com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent intentAfterDownload =
                                PendingIntent.getService(this, requestCode, intent, 0);

                            if (intentAfterDownload != null) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(
                                            audioItem.uri, false, true, intentAfterDownload);
                                } else {
                                    // Without a bound cache service the download goes through a
                                    // DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                                    // attached.
                                    Intent autoPlayIntent = new Intent(
                                            "com.MiviVan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    autoPlayIntent.putExtra(
                                            "com.MiviVan.extra.FROM_URI", audioItem.uri);
                                    autoPlayIntent.putExtra(
                                            "com.MiviVan.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra(
                                            "com.MiviVan.extra.AUTOPLAY_INTENT",
                                            intentAfterDownload);
                                    startService(autoPlayIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // A bound cache service queues directly; otherwise a DOWNLOAD intent with AUTOPLAY
                // false starts the cache service.
                case CONTEXT_QUEUE_TRACK_FOR_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                    "com.MiviVan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case CONTEXT_CANCEL_TRACK_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Both play codes start the track straight away.
                case CONTEXT_PLAY_TRACK:
                case CONTEXT_PLAY_TRACK_CONFIRMED:
                    playTrackAt(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track.
                case CONTEXT_PAUSE_TRACK:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                // Stop follows the same rule as pause: this playlist, current row only.
                case CONTEXT_STOP_TRACK:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                // For the service's current track it seeks to 0 and resets the cache's stored
                // value for the URI to 0; for any other track only that value is reset, which
                // needs the cache service. The list redraws when either happened.
                case CONTEXT_RESTART_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean isPlaying =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemValue(
                                        playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(
                                playlist.getUri(trackIndex), 0);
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
                // Deletes through the bound service or, without one, through a DELETE intent to
                // the cache service.
                case CONTEXT_DELETE_TRACK_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.MiviVan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                // Unknown groups go to super; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Wires the control bar, restores track-info and menu state, reads auto-play only on a fresh
     * start, then picks the load path and applies the theme. The recycler view is required: it is
     * used without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio391191_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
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

        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentTheme == -1) {
            accentTheme = ThemeHelper.getThemeColor(this);
        }

        // True when the info dialog was showing or a fetch was under way, which makes the playlist
        // reload with no age limit.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // Was the track info dialog showing
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

            // Were we in the process of getting track info?
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            // Restore track info and scroll position
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get playlist status text
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get the Intent that started this activity
        Intent intent = getIntent();

        // Extras are read only on a fresh start so recreation does not replay the auto-play.
        if (intent != null && savedInstanceState == null) {
            // Get autoplay parameter
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // With the manager idle, an expandable list is requested from the manager and arrives by
        // broadcast, while a fixed list is built from resources and shown at once. With the
        // manager busy, expandability is recomputed only on a fresh start and the spinner shows
        // while it expands.
        if (!Audio391191_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio391191_track_types,
                            R.array.Audio391191_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload right away when restoring track info, otherwise only if older than a day
                long minAge =
                        showingTrackInfo || restoringTrackInfo ?
                                0 : (1000 * 60 * 60 * 24);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, a day, which fits in int before widening to
                // long.
                loadPlaylistIfStale(minAge);
            } else {
                // Load the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio391191/playlist_27";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio391191_track_files,
                        R.array.Audio391191_track_titles,
                        R.array.Audio391191_track_descriptions,
                        R.array.Audio391191_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList runs before the service is bound here, so any auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio391191_track_types,
                                R.array.Audio391191_track_files);
            }

            if (Audio391191_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Keep audio at the media level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Place ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme the buttons
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog. The info layout is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog =
                        builder.setTitle(R.string.track_info_dialog_title)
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
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog so the next request
                // builds a fresh one; with no task running the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with an icon, or removed when disabled.
        if (menuShareEnabled) {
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

        // refreshItem is kept so showRefreshSpinner can expand its action view; a spinner
        // requested before now starts here.
        if (needRefresh) {
            // Grab this to start animating later
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshSpinner();
            }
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
     * Cancels a pending info fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // The scroll position is saved before expanding so the rebuilt list can restore it.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Repeat items count as handled only when a playlist is loaded; otherwise super gets
            // them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                } else {
                    handled = false;
                }

                break;
            // Prefers the service's current title, unless it is the no_track placeholder, plus the
            // item's URL; without a service track it uses buildTrackTitle on the playlist's
            // current item; empty text falls back to the display name for accentTheme.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackTitle(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText =
                            getString(
                                    R.string.listening_to,
                                    ThemeHelper.getDisplayName(this, accentTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            }
            // These return false, so super.onOptionsItemSelected also sees the item after the mode
            // changes.
            case R.id.shuffle_mode_off:
                // No shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle the tracks
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            // Stop is handled even without a service, so super never sees it.
            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    final Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so restoreListPosition can bring it back.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        changingConfiguration = false;
    }

    /**
     * For the info dialog it fills the view from the fields; for the progress dialog it starts the
     * fetch that will open the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section shows heading, divider and text when its value is non-empty and
                // hides all three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = null;

                        // Title
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(R.string.track_has_no_title);
                            }
                        }

                        // Artist
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Try to scroll to location
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout; scrolling
                                    // before the text is measured would be clamped to the top.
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            // Live streams get a metadata fetch unless their URL failed before, in which case the
            // dialog opens with empty metadata at once. Other tracks have their tags read from the
            // asset file or the remote URL. With no pending item, for example after a fetch that
            // finished before recreation, the progress dialog is removed.
            case PROGRESS_DIALOG:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLive()) {
                        // Only query the stream's metadata page if it hasn't failed before
                        if (hasNewMetadataHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask2.AudioLoadListener listener = new StreamInfoTask2.AudioLoadListener() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    // A null result marks this URL as failed so the next request
                                    // skips the network.
                                    if (metadata == null) {
                                        lastMetadataHtml = item.uri;
                                    }

                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 keep the stream URL; onLoaded follows
                                    // with StreamMetadata.empty().
                                    if ((code == -3) || (code == -1)) {
                                        lastMetadataHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        // Read the track's tags
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // No info means the tags could not be read: the playlist title and
                                // no details are shown.
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : null;
                                final String album = info != null ? info.album : null;
                                final String year = info != null ? info.year : null;
                                // Cleared before posting, so a recreation in between does not
                                // restart a finished fetch.
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);

                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                                    title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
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

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;

                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // With folder "music" and URI "a.mp3" the asset path becomes
                                // "music/a.mp3"; a null or empty folder leaves the URI unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws an IOException for a missing or compressed asset;
                                // the catch falls back to the playlist's own details.
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Fall back to the playlist's own info
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Posting lets the current showDialog call finish before the dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown; repeat starts from the Off entry for OFF or any unlisted mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem2 = shuffleSubmenu.findItem(id);

                if (shuffleItem2 != null) {
                    shuffleItem2.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem2 = repeatSubmenu.findItem(id);

                if (repeatItem2 != null) {
                    repeatItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context group id from setRingtoneWithPermission, so it maps to a
     * sound type, and the track comes from pendingTrackIndex. An empty grantResults array, which
     * an interrupted request gives, counts as denied. The pending pair is cleared after every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_AUDIO_FILE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_AUDIO_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_AUDIO_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only for expandable lists: an EXPANDED status re-expands, and a SAVED one reloads if the
     * saved file is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio391191_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand, save and refresh
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load only if the saved playlist is more than 24 hours old
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        changingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those onCreate reads. The scroll offset is measured and written only while
     * the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Are we waiting for a track's info?
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastMetadataHtml);

        // Was the track info dialog showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);

                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save track status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once, with bindRequested blocking a repeat, registers
     * three local receivers guarded by null so none is registered twice, then refreshes the
     * controls. On a restart audioService still holds the previous reference, since onStop does
     * not clear it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Force binding
            final Intent intent = new Intent(
                    "com.MiviVan.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register to get service status broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");

            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and set receiver
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to get ringtone status broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and set receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to get playlist status broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio391191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and set receiver
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops the cached views so
     * the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio391191_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding does not stop the service
            unbindService(audioConnection);
            unbindService(cacheConnection);

            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the bar background unchanged; the title colour then retints the
     * controls, with -1 meaning the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Bottom bar background
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        // Apply theme after window color changes
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the service each second while it plays and stops rescheduling once it does not; a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(
                            TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Run the progress listener
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The binder carries a reference to the service. On connect it refreshes controls, starts the
     * blink when this playlist is paused, and reconciles playlists: a non-empty service playlist
     * isSameAs ours is adopted as the shared instance, an empty or missing one receives ours, a
     * different one is left alone. Pending auto-play then runs and the indicators take their mode
     * colours.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder binder) {
                    audioService =
                            (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;
                    updatePlayerControls();

                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // It's paused -> start the blinking indicator
                        startCurrentTimeBlink();
                    }

                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            // Use the service's copy of our playlist
                            if (playlist.isSameAs(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // Update the service playlist from ours
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                        }

                        if (autoPlayIndex >= 0) {
                            playTrackAt(autoPlayIndex);

                            autoPlayIndex = -1;
                            pendingAutoPlay = false;
                        } else if (pendingAutoPlay) {
                            playTrackAt(0);

                            pendingAutoPlay = false;
                        }
                    }

                    // Theme indicators are applied here
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                // The platform calls this when the service's process goes away; audioService keeps
                // its old value.
                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * cacheService and cacheBound are set before the cache calls, so isCachedFileAvailable and the
     * context actions see the service from here on.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder binder) {
                    cacheService =
                            (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;
                    cacheService.selectFile("audio_cache.dat");
                    cacheService.mergeAndDelete("Audio391191_cache.dat");
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    cacheBound = false;
                    cacheStatus = null;
                }
            };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.MiviVan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playlistIsCurrent is computed before the list is replaced: false with no service,
            // true when the service has no playlist or one isSameAs ours, false otherwise, so a
            // true value always comes with a non-null service. LOADED then adopts the manager's
            // playlist with the stored modes, merges it, refreshes, and saves at once.
            if ("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing our playlist?
                boolean playlistIsCurrent =
                    (audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     !audioService.getPlaylist().isSameAs(playlist)) ?
                        false : true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio391191_PlaylistManager.getCurrentPlaylist();

                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    // Theme indicators are applied here
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // We need to save the playlist as soon as we get it
                    savePlaylist();

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Re-assigning the playlist may enable/disable
                    // the play and pause button
                    updatePlayerControls();

                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // It's paused -> start the blinking indicator
                        startCurrentTimeBlink();
                    }
                }
            } else if ("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion, which also saves
                // it.
                expandPlaylist();
            } else if ("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service playing our playlist?
                boolean playlistIsCurrent =
                    (audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     !audioService.getPlaylist().isSameAs(playlist)) ?
                        false : true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio391191_PlaylistManager.getCurrentPlaylist();

                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    // Theme indicators are applied here
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.MiviVan.Audio391191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.MiviVan.Audio391191.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through valueOf, so it must be a PlaylistStatus constant;
                // only ERROR_EXPANDING acts, by hiding the spinner.
                String statusText = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Ignores every broadcast while the service holds another playlist. State changes update the
     * buttons, the blink and the row indicators; position broadcasts move the bar; text and error
     * broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.MiviVan.extra.STATE");
                    intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows Pause early, stops any blink and zeroes the bar and
                        // time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopCurrentTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopCurrentTimeBlink();

                            // Don't stomp the current status display
                            // where we may be displaying some other
                            // stuff like connection errors
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // updatePlayerControls reads the duration again and restarts the progress
                        // poll.
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopCurrentTimeBlink();
                            break;
                        // Shows Play and starts the blink so the paused time flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startCurrentTimeBlink();
                            break;
                    }

                    // Redrawn after every state change so rows can show the new state.
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                            intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(
                            TimeFormatter.format(position));
                    }
                } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                        intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track placeholder.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Clear the text when stopped and a status message is showing
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache's item states in line with the files on storage and the player's state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it on a worker thread.
         */
        Audio391191 activity;

        /**
         * With a service, each playlist item known to the cache is checked: pinned items get
         * setItemFlag false when the cache is disabled or the file is gone; unpinned DOWNLOADED
         * items get the flag if the file exists, else state NONE; QUEUED items are requested when
         * auto-download is on; PLAYING or STREAMING rows other than the current track become
         * STOPPED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageReadable = CachePreferences.isCacheEnabled();
                boolean storageWritable = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked per item so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            // When the service plays another playlist, currentItem is
                            // AudioItem.empty() and isCurrent is false, so no row is treated as
                            // current.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (storageWritable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service; when it is neither playing nor paused, continue leaves it
                            // and changed as they are.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; items needing no change continue
                    // before changed is set.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change;
         * doInBackground always returns a Boolean, so the cast holds.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
