/*
 * Shows one audio playlist in a RecyclerView with transport, seek, shuffle and repeat controls,
 * plays it through a bound AudioService and tracks downloads through a bound AudioCacheService.
 * The list is built from resource arrays or, when expandable, by Audio218352_PlaylistManager,
 * whose results return as local broadcasts to PlaylistManagerReceiver. currentPlaylist is the
 * shared state: the audio connection callback, syncServicePlaylist and playTrack decide whether
 * the activity adopts the service's list or hands over its own. onStart binds services and
 * registers receivers; onStop saves, unbinds and unregisters, so service updates reach the UI only
 * between them. Track context menus set sounds after permission steps, share, manage cache entries
 * or open track info dialogs.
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

public class Audio218352 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * Kept apart from recyclerView because saveListPosition reads the first fully visible row from
     * it and restoreListPosition scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Preferences file for the shuffle and repeat modes only; the scroll position, playback state
     * and current track index go through getPreferences, the activity's own file, so the two sets
     * of values live in different files.
     */
    private static final String PREF_NAME = "com.MiviVan.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * -1 means no accent color yet; onCreate replaces it with ThemeHelper.getThemeColor, and both
     * share actions pass it to ThemeHelper.getDisplayName for their fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Each code serves both as the requestPermissions code and as the key that applySoundType and
     * onRequestPermissionsResult switch on to pick the RingtoneManager type: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * startActivityForResult code for the system write-settings screen; onActivityResult resumes
     * the pending sound request when a result arrives with this code.
     */
    private static final int REQUEST_SETTINGS = 50;
    /**
     * Context-menu group ids: every track menu item carries its action as the group id and the
     * track position as the item id, and onContextItemSelected switches on the group. Java rejects
     * duplicate case labels, so each action needs its own value.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int CACHE_ADD_GROUP_ID = 11;
    private static final int CACHE_ONLY_GROUP_ID = 12;
    private static final int CACHE_DROP_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_NOW_GROUP_ID = 15;
    private static final int FILE_PAUSE_GROUP_ID = 16;
    private static final int FILE_STOP_GROUP_ID = 17;
    private static final int UNLOAD_GROUP_ID = 18;
    private static final int CACHE_DELETE_GROUP_ID = 19;
    /**
     * Order value passed to Menu.add; 0 leaves the items in the order they are added.
     */
    private static final int NO_ORDER = 0;
    /**
     * Last text written through setTrackTitle, kept even when the view is missing; it is saved in
     * instance state, and several handlers compare it with R.string.no_track to decide whether the
     * title may be replaced.
     */
    private String statusText;
    /**
     * Permission requests finish in later callbacks, so the request code and its track waits here;
     * -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the chosen track, because callers pass the position as
     * applySoundType's type argument and setAsSound later reads it back as its position.
     */
    private int pendingSoundType = -1;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceConnected turns true only in onServiceConnected; serviceBinding turns true as soon as
     * bindService is requested and stays so until onStop. Together they keep onStart from binding
     * twice and let onStop unbind a request whose connection has not arrived yet.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady; activeColor tints the controls, inactiveColor the shuffle and repeat
     * indicators while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the key strings are
     * what is stored, so both sides must go through the same constants.
     */
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_ACTION_ACTIVE = "StartProgressWhenActionReady";
    private static final String STATE_SETTINGS_ACTION_READY = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Extra carrying the list index that play intents ask AudioService to start from.
     */
    private static final String EXTRA_DESIRED_POSITION = "com.MiviVan.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static boolean sRestoreState = true;
    /**
     * True when a refresh spinner was requested before the options menu existed: showRefreshItem
     * leaves it true only when refreshMenuItem is null, and onCreateOptionsMenu replays the
     * spinner. It also survives recreation through instance state.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable and carried
     * through instance state.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources need the playlist manager; it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list shown on screen. After the audio connection adopts the service's list, this field
     * and the service refer to one Playlist object, so changes to its index or modes are seen by
     * both.
     */
    private Playlist currentPlaylist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private CacheLoadTask infoLoader;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Switches for the track context menu; each one gates both its entry in
     * onCreateItemContextMenu and its handler in onContextItemSelected. shareInActionBar
     * separately decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * The toolbar refresh item, null before the menu is built or when onCreateOptionsMenu removed
     * it; showRefreshItem and hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * When true, the next service connection plays track 0, while the next refreshList does so
     * only if the service is stopped or paused on another list; both clear it afterwards.
     */
    private boolean pendingRefresh;
    /**
     * Visibility applied on the next blink tick; blinkTimer flips it each time.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the main thread, so work posted to it, such as removing and
     * showing the track info dialogs, runs there whichever thread posts it.
     */
    private final Handler handler = new Handler();
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog flow: 2 is the filled-in track
     * info dialog, 3 the spinner shown while the info loads.
     */
    private static final int DIALOG_TRACK_INFO_EXPANDABLE = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Track info dialog content: showTrackInfo fills these, onPrepareDialog copies them into the
     * view, and onSaveInstanceState and onCreate carry them across recreation so the dialog can
     * come back with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * View inflated for the info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. refreshList or the audio connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Item whose info is being fetched; set by the context-menu choice and cleared by
     * showTrackInfo, a cancel or a load failure. It is saved in instance state, and onCreate then
     * loads the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Task loading track info; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Location compared by hasNewBadHtml and saved in instance state; volatile, so a value written
     * on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time label, then reposts itself only if playback continues. The loop ends on its own
     * when playback stops, when audioService is null, or when onStop nulls seekBar.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService == null) {
                        return;
                    }
                    if (seekBar == null) {
                        return;
                    }
                    // getPosition returns -1 when no position is known; the label then reads 0:00
                    // rather than a formatted time.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            };

    /**
     * Builds share text for one item. With a title it adds any album, artist and year in brackets,
     * then the uri when the item has a URL; without a title the uri alone is used. Example: title
     * Song, no album, artist Band, year 1999, no URL gives Song (Band, 1999). The text is always
     * wrapped in R.string.listening_to, also when item is null and the inner text stays empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                // Brackets appear only if album, artist or year is non-empty; parts join with
                // commas in that fixed order and missing ones are skipped, so album and year
                // without artist give Song (Album, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // For URL items the location follows the bracketed text after a single space.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the uri alone is used; an empty or null uri leaves the inner
                // text empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /*
     * Helper methods
     */

    private void applySoundType(int requestCode, int type) {
        // The pending pair is stored before anything else because both the rationale dialog and
        // the system prompt finish in later callbacks that read it back. With storage write
        // permission already granted the sound is applied at once; otherwise the user is asked,
        // and onRequestPermissionsResult finishes the job under the same request code.
        pendingRequestCode = requestCode;
        pendingSoundType = type;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the confirm dialog comes first: OK requests
            // the permission with pendingRequestCode, while Cancel, any other button or backing
            // out drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio218352.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // No rationale needed: the prompt is shown directly and its answer arrives in
                // onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; type here is the track position,
            // passed on as setAsSound's position.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE: {
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_PERMISSION_NOTIFICATION: {
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_PERMISSION_ALARM: {
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after a direct apply so a later onActivityResult for REQUEST_SETTINGS finds
            // nothing pending and does not apply the sound again.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources. onCreate
     * passes 0 while track info is showing or loading and 86400000, 24 hours, otherwise.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.MiviVan.Audio218352.PlaylistManager.action.LOAD", null,
                this, Audio218352_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218352_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fill in and show the track info dialog
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Task and pending item are cleared first, so the spinner's cancel listener no longer
        // cancels a finished task and onSaveInstanceState stops saving the item. The dialog work
        // is posted to handler so it runs on the main thread whichever thread calls this method.
        infoLoadTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // This is a reference comparison against the shared StreamMetadata.empty()
                    // instance.
                    if (info != null && info != StreamMetadata.empty()) {
                        // With a song title the item title and song title are stacked with a blank
                        // line between: item Radio with song Tune gives Radio, an empty line, then
                        // Tune.
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() : item.title;
                        // The status line and four listener and bitrate lines are joined with the
                        // platform line separator into the text of one dialog section.
                        String statusCode =
                                getString(info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        trackInfoShoutcast = statusCode + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections instead of showing values left over from an earlier item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; showingTrackInfo tells
                    // onPrepareDialog and onSaveInstanceState that the content is live.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_EXPANDABLE);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the visible list and the service's list, persists it and updates
     * the indicator. In SHUFFLE the service list is shuffled only when there is no visible list or
     * when its order differs from the freshly shuffled currentPlaylist, so a service list already
     * in that order is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (currentPlaylist != null) {
                        if (!playlist.hasSameOrder(currentPlaylist)) {
                            playlist.shuffle();
                        }
                    } else {
                        playlist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored as the enum name with commit, which writes synchronously; getSavedShuffleMode
        // reads it back through valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Only SHUFFLE tints the indicator with activeColor; SEQUENTIAL resets the icon and keeps
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode reaches the service through setRepeatMode and the visible list by field, then is
     * persisted under PREF_REPEAT_MODE and shown on the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor; ALL_TRACKS keeps the plain icon and
     * ONE_TRACK switches to the single-track icon, and both end in activeColor because the filter
     * set after the switch is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                            .colorPrimary));
                    color = activeColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing by back press or outside touch reaches
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialogBuilder =
                new AlertDialog
                        .Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialogBuilder.show();
    }


    /**
     * Play shows when nothing plays or when the service plays another playlist; pause only when
     * the service plays this one. Example: isPlaying true while the service holds a different list
     * still shows play, since pressing it starts this list. Buttons are looked up lazily and a
     * missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPlay = !isPlaying | !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with the cache service bound and a non-empty name whose path, resolved by the
     * service, exists on disk; CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null location different from lastBadHtml; while lastBadHtml is null every
     * non-null location counts as new, and a null location never does.
     */
    private boolean hasNewBadHtml(String location) {
        String html = location;
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request so onActivityResult can finish it. OK opens the system write-settings
     * page for this package with REQUEST_SETTINGS; Cancel, any other button or backing out clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.MiviVan"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    // Hand the loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        // With a null service list the matching step is skipped and the loaded list is handed over
        // directly; in every case that reaches setPlaylist, startPosition is reset to 0.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match currentPlaylist, the loaded list is
                // taken over only when isSameAs holds. For any other playlist the method
                // returns here, so the service keeps its own list and setPlaylist is never called.
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service reports as current. Otherwise the item is searched in the new list,
                    // first with indexOf and then by its uri: a track at index 3 before that now
                    // sits at index 5 yields 5. An index the new list cannot hold is ignored.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over, so the list reports the same state as the running service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    // Create or reuse the toast and show the given message.
    // If message is null or empty, just let existing toast expire.
    private void showToast(String message) {
        // A shared Toast is created once with empty text and then retargeted with setText, so
        // repeated messages replace each other instead of stacking.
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
     * -1 means use the toolbar theme's primary color; when no toolbar theme resolves, activeColor
     * keeps its previous value. inactiveColor starts equal to activeColor and becomes the theme's
     * secondary color when a theme exists. Controls, title and times get activeColor; shuffle and
     * repeat indicators get inactiveColor until their update methods recolor an active mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme
                    (this, themeId), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid position with an item, and a
     * non-live track. A ringtone also needs telephony, notification and alarm sounds do not.
     * Passing them all hands the item, the playlist folder and the type to SetRingtoneService;
     * each failure shows its own long toast instead.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item =
                        currentPlaylist.isValidIndex(position) ? currentPlaylist
                                .getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like setCurrentTime, the view is looked up once and cached; a missing view turns the call
     * into a no-op.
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
     * Sets the index on the visible list, then plays only if the adapter has an item there and the
     * service is bound. The service receives currentPlaylist and a play intent with the index.
     * titleView is nulled so the next refreshPlaybackUi treats the title as unset and writes the
     * service's track title. Without a connection it binds with the same intent, with one it
     * refreshes at once.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(EXTRA_DESIRED_POSITION, index);
            startService(startIntent);
            titleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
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
     * Yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so every caller must pass one of them.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * statusText is updated even when the view is missing, so instance state and later no_track
     * checks see the latest text.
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
     * Builds an empty playlist shell with the key, saved modes, automatic origin and this class
     * name as id, registers it with the manager through setCurrentPlaylist, then starts the EXPAND
     * action with the four resource arrays, the file name and SAVE_AFTER_EXPANDING set true. The
     * answer is PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING, and both hide the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MiviVan.Audio218352.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio218352_PlaylistManager.class);
        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.key = "Audio218352/playlist_9";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio218352_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218352_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218352_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio218352_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218352_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218352_playlist.json");
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time, later only swaps its playlist, then restores the saved
     * scroll. With a list and a bound service, a launch autoplay index wins over pendingRefresh,
     * and either plays only if the service is stopped or paused on another list. Example:
     * AutoPlayTrack 2 while paused on this same list plays nothing, yet autoPlayTrack resets to
     * -1. Without a service autoPlayTrack stays for the connection callback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio218352));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if ((currentPlaylist != null) && (audioService != null)) {
            boolean isPlayingVisiblePlaylist;
            if (autoPlayTrack >= 0) {
                isPlayingVisiblePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isPlayingVisiblePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                isPlayingVisiblePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isPlayingVisiblePlaylist))) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * The PREF_NAME file, private to the app.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return result;
    }

    /**
     * getSavedRepeatMode yields OFF when nothing is stored, so the fallbacks to the list, the
     * service and OFF run only when it returns null, which happens only when getPrefs does.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: saved preference first, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result =
                    Playlist.RepeatMode.valueOf(prefs
                            .getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result =
                    Playlist.ShuffleMode.valueOf(prefs
                            .getString(PREF_PLAYLIST_MODE,
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Reads getPreferences, the activity's own file, not PREF_NAME; with nothing saved it scrolls
     * to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
     * stored instead. The list's playback state name and current index go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up seekBar again, since onStop nulls it, before zeroing it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Means the service holds this playlist by isSameAs, whatever its playback state; paused or
     * stopped still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (currentPlaylist != null) &&
                currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress; without the menu item progressActive stays
     * true so onCreateOptionsMenu can replay it.
     */
    private void showRefreshItem() {
        progressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Collapses the spinner when present and clears the replay flag either way.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * seekBar is looked up afresh because onStop nulls it. When the service holds this list the
     * bar is enabled; with a track loaded its max, position, times and, if unset or no_track,
     * title come from the service, and the progress loop starts while playing. Otherwise the bar
     * is disabled and zeroed, the title reads no_track and rows are redrawn. Positions and
     * durations of -1 show 0:00.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags by the user seek the service only while it still holds this list, and the
                // label follows the drag either way; setProgress calls from code arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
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
            // Reached when the service is unbound or holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers currentPlaylist with the manager and starts its SAVE action on the JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.MiviVan.Audio218352.PlaylistManager.action.SAVE", null,
                        this, Audio218352_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", "Audio218352_playlist.json");
        Audio218352_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /*
     * Private data items
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, restarts the blink when this list is paused,
        // reconciles the two playlists and finally handles any waiting autoplay request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceReference, so
            // audioService may still be null after this line. Every later step checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            refreshPlaybackUi();
            // A paused service on this list restarts the blinking time label, as a Paused
            // broadcast would.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Update shared playlist from service, or set service's playlist from shared one.
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if ((playlist != null) && (playlist.size() != 0)) {
                        // A non-empty service list equal to this one is adopted as
                        // currentPlaylist, so both sides share one object from here on; a
                        // different non-empty list is left alone. An empty or missing service list
                        // receives currentPlaylist instead.
                        if (currentPlaylist.isSameAs(playlist)) {
                            currentPlaylist = playlist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    // A launch autoplay index is played here without the stopped or paused check
                    // that refreshList makes, and wins over pendingRefresh; both are then cleared
                    // so the track starts only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
            // Indicators are redrawn from the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceConnected = false;
        }
    };

    /**
     * Once bound, the cache service is given audio_cache.dat through selectFile and then this
     * activity's own cache file name through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio218352_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears cacheBound and infoLoader; audioCacheService keeps its last reference.
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Blinks the elapsed-time label while paused: each tick shows or hides it and flips
     * blinkVisible, and showCurrentTimeLabel stops the timer leaving the label visible. Ticks do
     * nothing until currentTimeView has been cached.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View
                                .INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /*
     * Broadcast receivers
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every service broadcast is dropped while the service holds another playlist, so the
         * controls follow only this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.MiviVan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and the service's title and zeroes the bar
                    // and label before the new track reports a position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped zeroes the bar, shows play, and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing runs the full refresh, which also restarts the once-a-second
                    // position loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    }

                    // Paused shows play and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Rows are rebound after every state change so the adapter reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MiviVan.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is something other than no_track: stopped with
                // title Song gives an empty title.
                String text = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.MiviVan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MiviVan.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves it as it
                // was.
                String message = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; registered in onStart and removed in
     * onStop.
     */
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
     * Handles the playlist manager's answers: loaded and expanded lists replace currentPlaylist, a
     * failed load falls back to expanding from resources, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no list
                // or holds the old visible one, meaning it should follow the new list.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                // Saved modes are read first and applied to the new list, so a reload keeps the
                // user's shuffle and repeat choices.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio218352_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The service is reconciled first, then the list redrawn, indicators updated
                    // and the list saved back through the manager. When the service followed the
                    // old list it is then handed the new one directly, even where
                    // syncServicePlaylist returned early without calling setPlaylist.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without the save, which expandPlaylist already
                // requested with SAVE_AFTER_EXPANDING; the spinner is hidden even when no playlist
                // arrived.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio218352_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MiviVan.Audio218352.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, parsed with valueOf; only
                // ERROR_EXPANDING is acted on, by hiding the spinner.
                String status = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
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
        }
    }

    /*
     * Private methods
     */

    private void showCurrentTimeLabel() {
        // Stops the blink only once currentTimeView has been cached, and then leaves the label
        // visible.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Overridden methods from PlaylistAdapter.ItemClickListener interface
     */
    // Play the given track number in the list.
    @Override
    public final void onItemClick(int trackNum) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackNum < 0) {
            return;
        }
        playTrack(trackNum);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Overridden methods from PlaylistAdapter.ContextMenuListener interface
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Items use the track position as item id and the action as group id, the encoding
        // onContextItemSelected reads back. The info entry needs a real item and the ringtone
        // entry also needs telephony; an invalid position or no playlist leaves the menu empty.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, position, NO_ORDER, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP_ID, position, NO_ORDER, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, position, NO_ORDER, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, position, NO_ORDER, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, position, NO_ORDER, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Overridden methods from AndromoActivity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string resource reported for analytics.
        return getString(R.string.Audio218352_activity_title);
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
        // parentChecker is a single static instance shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled: if writing is now allowed, a complete pending
     * request resumes through applySoundType, which may still ask for storage permission;
     * otherwise the request is dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                        applySoundType(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Overridden methods from OnClickListener interface
     */
    @Override
    public void onClick(View view) {
        // Null views are ignored. Play hands currentPlaylist to the service and asks it to play
        // the list's current index, or 0 without a list. Previous and next go to the service when
        // it holds this list; otherwise they only move the selection in the visible list and
        // redraw it, without playing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService
                                    .getClass());
                    int position = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_DESIRED_POSITION, position);
                    intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist
                            .advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track context-menu items are added with the track position as the item id and the action
        // as the group id (see onCreateItemContextMenu). The id is therefore a list position, not
        // a resource id.
        int position = item.getItemId();
        // Items with id -1 are not track items and go to super; a known group returns true, an
        // unknown group returns super's answer.
        boolean result = false;
        if (position != -1) {
            Intent intent;
            AudioItem audioItem;
            boolean isPlayingVisiblePlaylist;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Track info only records the item and shows the spinner; onPrepareDialog then
                // starts the actual load.
                case TRACK_INFO_GROUP_ID: {
                    AudioItem selectedItem = (currentPlaylist != null) ?
                            currentPlaylist.getItem(position) : null;
                    if (selectedItem != null) {
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                    break;
                }

                // Ringtone, notification and alarm follow one path: apply directly when system
                // settings are writable, otherwise ask for that first; the position travels as the
                // type argument.
                case RINGTONE_GROUP_ID: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundType(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                }

                case NOTIFICATION_GROUP_ID: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundType(REQUEST_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case ALARM_GROUP_ID: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundType(REQUEST_PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                        }
                    }
                    break;
                }

                // Builds a plain-text send intent from describeItem, with the display-name message
                // as fallback for empty text; a missing item or playlist toasts and sends nothing.
                case SHARE_GROUP_ID: {
                    if (shareEnabled) {
                        intent = null;
                        if (currentPlaylist != null) {
                            AudioItem shareItem = currentPlaylist.getItem(position);
                            if (shareItem != null) {
                                String message = describeItem(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ThemeHelper.getDisplayName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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

                case CACHE_ADD_GROUP_ID: {
                    audioItem = (currentPlaylist != null) ?
                            currentPlaylist.getItem(position) : null;
                    // Only downloadable, non-live items are cached.
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                        // Update cache queue and play
                        int requestCode = IdGenerator.next();
                        // The play PendingIntent gets a fresh request code because
                        // PendingIntent.getService with flag 0 returns any existing matching
                        // PendingIntent with its old extras; distinct codes keep each download's
                        // own position and title.
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        intent = new Intent("com.MiviVan.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra(EXTRA_DESIRED_POSITION, position);
                        intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if ((playlist != null)) {
                            intent.putExtra("com.MiviVan.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio218352_PlaylistManager
                                        .getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.MiviVan.extra.TITLE", title);
                        }
                        // A pending load intent for the playlist file travels as an extra of the
                        // play intent.
                        Intent loadIntent = Audio218352_PlaylistManager.createLoadIntent(this,
                                "Audio218352_playlist.json");
                        intent.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        // Download with autoplay goes through the bound cache service when
                        // available, otherwise through a DOWNLOAD intent carrying the uri and the
                        // play PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .downloadAudio(audioItem.uri,
                                                false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MiviVan.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Download only, without autoplay, through the bound service or a DOWNLOAD intent.
                case CACHE_ONLY_GROUP_ID: {
                    audioItem = (currentPlaylist != null) ?
                            currentPlaylist.getItem(position) : null;
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case CACHE_DROP_GROUP_ID: {
                    if (currentPlaylist != null && audioCacheService != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Deleting works through the bound service or, failing that, a DELETE intent.
                case CACHE_DELETE_GROUP_ID: {
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MiviVan.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case PLAY_GROUP_ID:
                case PLAY_NOW_GROUP_ID: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when this row is the service's current item in this same
                // list; startPosition and autostart are reset before the intent is sent.
                case FILE_PAUSE_GROUP_ID: {
                    if (audioService != null) {
                        isPlayingVisiblePlaylist =
                                ((currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist
                                        ()) && currentPlaylist.isCurrentIndex(position));
                        if (isPlayingVisiblePlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case FILE_STOP_GROUP_ID: {
                    if (audioService != null) {
                        isPlayingVisiblePlaylist =
                                ((currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist
                                        ()) && currentPlaylist.isCurrentIndex(position));
                        if (isPlayingVisiblePlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // When the row is the current item the service seeks back to 0; for any row the
                // cache entry's value is set to 0 while the cache service is bound, and the rows
                // are redrawn.
                case UNLOAD_GROUP_ID: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean needRefresh = false;
                        isPlayingVisiblePlaylist =
                                currentPlaylist.isSameAs(audioService.getPlaylist())
                                        && currentPlaylist.isCurrentIndex(position);
                        if (isPlayingVisiblePlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setItemValue(currentPlaylist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService
                                    .setItemValue(currentPlaylist.getUri(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The controls stub is inflated before the button lookups below; setInflatedId(View.NO_ID)
     * lets the inflated root keep its own layout id. Listeners for every control go to this
     * activity's onClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isParsing = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218352_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // skips relayout of itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeColor(this);
        }
        // Recreation restores dialog content, spinner and refresh flags and the title; a saved
        // pendingInfoItem sets isParsing so the load below uses max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            isParsing = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(STATE_PROGRESS_ACTION_ACTIVE);
            refreshNeeded = savedInstanceState.getBoolean(STATE_SETTINGS_ACTION_READY);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch, so a rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        pendingRefresh = false;
        // With the manager idle, an expandable list is loaded from the saved file, with max age 0
        // while track info is showing or loading and 24 hours otherwise; a fixed list is built
        // straight from the resource arrays and shown at once.
        if (!Audio218352_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218352_track_types, R.array.Audio218352_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long waitTime = ((showingTrackInfo || isParsing) ? 0L : 86400000L);
                startPlaylistLoad(waitTime);
            } else {
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                expander.key = "Audio218352/playlist_9";
                Playlist.PlaylistBuilder filled = expander.fromResources(this,
                        R.array.Audio218352_track_files, R.array.Audio218352_track_titles,
                        R.array.Audio218352_track_descriptions,
                        R.array.Audio218352_track_types);
                filled.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = this.getClass().getName();
                currentPlaylist = filled.build();
                refreshList();
            }
        } else {
            // PlaylistManager is active, assume managed playlist.
            if (savedInstanceState == null) {
                // A fresh start computes the flags; a recreation keeps the restored ones.
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio218352_track_types, R.array.Audio218352_track_files);
            }
            if (Audio218352_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, layout);

        // Remember the current rotation
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // With no default display the rotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Each dialog is created once and filled by onPrepareDialog on every show. OK or cancel on the
     * info dialog clears showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO_EXPANDABLE: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                result = dialog;
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog =
                        new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the load task and removes the dialog, so the next
                // showDialog creates it afresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                result = dialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * The share item is forced into the toolbar when shareInActionBar is set and removed
     * otherwise. The refresh item is kept only when refreshNeeded, and a spinner requested before
     * the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            // Show Share item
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Base-class overload taking the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels the info task and drops the pending item and the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share: with a service track, the text is its title unless no_track, plus its URL; otherwise
     * the visible list's current item through describeItem; empty text falls back to the
     * display-name message. Refresh saves the scroll position before expanding. Repeat choices
     * need a list. Items not marked handled also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if ((streamItem != null) && streamItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += streamItem.uri;
                    }
                } else {
                    message = (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) ? describeItem
                            (currentPlaylist.getCurrentItem()) : "";
                }
                if (message.length() == 0) {
                    message =
                            getString(R.string.listening_to, ThemeHelper.getDisplayName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Info dialog: the artist, album, year, listener and description sections each show heading,
     * divider and text only for a non-empty value. The description scroll offset is restored
     * through post, which runs after layout. Spinner dialog: starts the load that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_EXPANDABLE: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString
                                (R.string.track_has_no_title));
                    }
                    View attributeHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View attributeDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView attributeView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.VISIBLE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.VISIBLE);
                        }
                        if (attributeView != null) {
                            attributeView.setText(trackInfoArtist);
                            attributeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.GONE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.GONE);
                        }
                        if (attributeView != null) {
                            attributeView.setVisibility(View.GONE);
                        }
                    }
                    attributeHeading = trackInfoView.findViewById(R.id.album_heading);
                    attributeDivider = trackInfoView.findViewById(R.id.album_line);
                    attributeView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.VISIBLE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.VISIBLE);
                        }
                        if (attributeView != null) {
                            attributeView.setText(trackInfoAlbum);
                            attributeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.GONE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.GONE);
                        }
                        if (attributeView != null) {
                            attributeView.setVisibility(View.GONE);
                        }
                    }
                    attributeHeading = trackInfoView.findViewById(R.id.year_heading);
                    attributeDivider = trackInfoView.findViewById(R.id.year_line);
                    attributeView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.VISIBLE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.VISIBLE);
                        }
                        if (attributeView != null) {
                            attributeView.setText(trackInfoYear);
                            attributeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.GONE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.GONE);
                        }
                        if (attributeView != null) {
                            attributeView.setVisibility(View.GONE);
                        }
                    }
                    attributeHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    attributeDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    attributeView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.VISIBLE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.VISIBLE);
                        }
                        if (attributeView != null) {
                            attributeView.setText(trackInfoShoutcast);
                            attributeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.GONE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.GONE);
                        }
                        if (attributeView != null) {
                            attributeView.setVisibility(View.GONE);
                        }
                    }
                    attributeHeading = trackInfoView.findViewById(R.id.description_heading);
                    attributeDivider = trackInfoView.findViewById(R.id.description_line);
                    attributeView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.VISIBLE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.VISIBLE);
                        }
                        if (attributeView != null) {
                            attributeView.setText(trackInfoDescription);
                            attributeView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (attributeHeading != null) {
                            attributeHeading.setVisibility(View.GONE);
                        }
                        if (attributeDivider != null) {
                            attributeDivider.setVisibility(View.GONE);
                        }
                        if (attributeView != null) {
                            attributeView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                // Get track info, either from local media file or online source.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live items fetch stream info only when their location differs from
                    // lastBadHtml; otherwise the dialog opens at once with empty metadata, so the
                    // listener section stays hidden.
                    if (item.type.isLive()) {
                        // Live stream: load the stream info in the background.
                        if (hasNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            TrackInfoResultCallback infoCallback = new TrackInfoResultCallback(this, item);
                            StreamInfoTask2 htmlTask = new StreamInfoTask2(infoCallback);
                            infoLoadTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        Audio218352TrackInfoLoadListener infoCallback = new Audio218352TrackInfoLoadListener(this, item);
                        // Asset items open a file descriptor from the app's assets, prefixed by
                        // any playlist folder: folder music and uri a.mp3 open music/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            infoLoadTask = assetTask;
                            try {
                                final String location = item.uri;
                                String loadLocation = location;
                                final String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
                                if ((folderName != null) && (!"".equals(folderName))) {
                                    loadLocation = folderName + "/" + location;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(loadLocation)});
                            } catch (IOException e) {
                                // On an open failure the pending state is cleared and the spinner
                                // removal is posted to handler.
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read from their uri by StreamInfoTask.
                            StreamInfoTask remoteTask = new StreamInfoTask(infoCallback);
                            infoLoadTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the spinner is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Checks the submenu entries matching the saved shuffle and repeat modes before the menu
     * shows; any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R
                                .id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission applies the sound to the stored position. Pending values are
     * cleared afterwards for every code, granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Only an expandable list reloads: an EXPANDED status expands again, a SAVED status loads the
     * file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ads refresh on restart only inside this expandable check.
            AdManager.refresh();
            PlaylistStatus status = Audio218352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Flags a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while it shows; otherwise no offset
     * is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_ACTION_ACTIVE, progressActive);
        outState.putBoolean(STATE_SETTINGS_ACTION_READY, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds both services in one go, registers each receiver once (onStop
     * nulls them so the next start registers again), and redraws the controls from the current
     * state.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding is requested only once. serviceBinding stays true until onStop unbinds.
        if (!serviceConnected) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent =
                        new Intent("com.MiviVan.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Teardown mirrors onStart: save the expandable list unless the manager is already saving or
     * expanding, cancel the cache sync, unbind, unregister. Nulling titleView and seekBar makes
     * the next start look them up again and stops the progress loop, which returns on a null
     * seekBar.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the managed playlist
        if (playlistExpandable && !Audio218352_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A connected or requested service is unbound.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver((audioReceiver));
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver((ringtoneReceiver));
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver((playlistReceiver));
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A primary color other than -1 paints the controls bar; the accent then recolors the
     * controls, -1 meaning the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout used for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the visible playlist off the main thread. owner
     * must be set before execute, since every step reads through it. The background step returns a
     * Boolean telling whether any record changed, and onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218352 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Work needs both a playlist and a bound cache service; otherwise the result is false.
            if ((owner.currentPlaylist != null) && (owner.audioCacheService != null)) {
                boolean forceCheck = false;
                boolean canCache = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The service's current item is used only when it holds this list; otherwise
                    // every row is compared against AudioItem.empty().
                    boolean isLastPlaylist = owner.currentPlaylist
                            .isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isLastPlaylist ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = owner.currentPlaylist.size();
                    // isCancelled is checked on each step, so onStop's cancel stops the loop
                    // between items.
                    for (int position = 0; (position < count) &&
                            (!isCancelled()); position++) {
                        AudioItem item = owner.currentPlaylist.getItem(position);
                        if (item != null) {
                            String absolutePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.containsItem(absolutePath)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(absolutePath);
                                // Pinned entries lose their flag when caching is disabled or the
                                // file is gone. Downloaded entries gain the flag when the file
                                // exists and fall back to NONE otherwise.
                                if (cacheItem.pinned) {
                                    boolean isCached = canCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemFlag(absolutePath, false);
                                        forceCheck = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file is still cached.
                                    boolean isCached = canCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        owner.audioCacheService.setItemFlag(absolutePath, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(absolutePath, CacheItem
                                                .CacheState.NONE);
                                    }
                                    forceCheck = true;
                                }
                                // Unless auto-download is on and the entry is queued, PLAYING or
                                // STREAMING entries for anything but the service's current item
                                // become STOPPED. With auto-download on, queued downloadable
                                // non-live items are requested again.
                                CacheItem.CacheState state = cacheItem.state;
                                if ((!canDownload) || (state != CacheItem.CacheState.QUEUED)) {
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isLastPlaylist || !isCurrentItem) {
                                            // Reset state when playback is stopped
                                            owner.audioCacheService.setItemStatus(absolutePath,
                                                    CacheItem.CacheState.STOPPED);
                                            forceCheck = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLive()) {
                                    // Restart queued downloads
                                    owner.audioCacheService.requestDownload(item.uri);
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips it without
                            // marking a change.
                            if (isLastPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState =
                                                CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState
                                                .PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState
                                            .PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(absolutePath,
                                        newState);
                                forceCheck = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run; playing states
                    // are left untouched.
                    int count = owner.currentPlaylist.size();
                    for (int position = 0; (position < count) &&
                            (!isCancelled()); position++) {
                        AudioItem item = owner.currentPlaylist.getItem(position);
                        if (item != null) {
                            String absolutePath = item.uri;
                            if (owner.audioCacheService.containsItem(absolutePath)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(absolutePath);
                                if (cacheItem.pinned) {
                                    boolean isCached = canCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemFlag(absolutePath, false);
                                        forceCheck = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file is still cached.
                                    boolean isCached = canCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        owner.audioCacheService.setItemFlag(absolutePath, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(absolutePath, CacheItem
                                                .CacheState.NONE);
                                    }
                                    forceCheck = true;
                                }
                            }
                        }
                    }
                }
                result = forceCheck;
            } else if (owner.currentPlaylist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object isDirty) {
            // The Boolean from the background step is unboxed here; a cancelled task redraws
            // nothing.
            if (!isCancelled() && (Boolean) isDirty) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
