/*
 * Drives one screen of an audio app: a list of tracks with play, pause, seek, previous/next,
 * shuffle and repeat controls, backed by a bound AudioService that does the playing. The playlist
 * is either built at once from four resource arrays or obtained from Audio218357_PlaylistManager,
 * which answers load, expand and save requests with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * onStop undoes both, and AudioServiceReceiver copies the service's state into the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes are kept in shared preferences
 * and pushed into both this screen's playlist and the service's. Row context menus start ringtone
 * setting through a two-step permission flow, manage cached downloads, share a track or fetch
 * track info, shown first as a progress dialog and then as an info dialog.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MiviVan.Playlist.RepeatMode;
import com.MiviVan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and indicator buttons and as the adapter's
 * listener for row taps and row context menus, so user actions on the screen end in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio218357 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set in onCreate. Several methods call getAdapter() on it without a null check, so they rely
     * on onCreate having found the list view; the adapter itself is attached lazily by
     * refreshList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Label views are looked up on first use by setCurrentTime, setTotalTime and setTrackTitle and
     * then cached; onStop and playTrack clear trackTitleView so the next call looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Reassigned by every updatePlaybackUi call and nulled in onStop; progressRunnable stops
     * rescheduling itself once it finds this null.
     */
    private SeekBar progressBar;

    /**
     * Set in onServiceConnected and nulled in onDestroy. onServiceDisconnected clears only
     * serviceBound, so this reference outlives a disconnect; most methods treat null as "not bound
     * yet" and skip the service work.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection. While it is null, the download and delete context actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCache;
    private boolean cacheBound;
    private CacheLoadTask cacheRequest;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep each from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only reach receivers in this process; the audio, ringtone and playlist
     * manager services report back to this screen through it.
     */
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The background task fetching info for the progress dialog; cancelled by onDestroy and by
     * cancelling the progress dialog, and cleared when the results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it to start the fetch, and
     * onSaveInstanceState stores it so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Holds the uri of the last live stream whose info was requested and failed; hasNewHtml
     * compares against it so the same stream is not queried again. Being volatile, a write from
     * any thread is visible to later reads.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog should be on screen; set by the result paths, cleared by the
     * dialog's OK button and its cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text for the info dialog's sections; onPrepareDialog hides any section whose value is null
     * or empty. One of them holds the multi-line stream statistics built in showTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Copy of the last title passed to setTrackTitle, kept even when the view is missing; several
     * paths compare it with the no_track string to decide whether a real title is still showing.
     */
    private String statusText;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True when Playlist.isExpandable reports that the tracks come through the playlist manager;
     * it then controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; otherwise it removes it.
     */
    private boolean needsRefresh;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is created; saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * null whenever the refresh item was removed from the menu or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, refreshList or onServiceConnected plays track 0 once both the playlist and the
     * service are available, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean instanceRetained;

    private Playlist playlist;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it fits in an int and widens to the long
     * parameter of loadPlaylist.
     */
    private static final int LOAD_PLAYLIST_MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24;
    /**
     * File name sent to the playlist manager for both saving and loading, so the list saved in
     * onStop is the one loaded in onCreate and onRestart.
     */
    private static final String PLAYLIST_FILENAME = "Audio218357_playlist.json";
    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; INFO_PROGRESS
     * shows a spinner while info is fetched, then INFO_DIALOG shows the result.
     */
    private static final int INFO_DIALOG = 2;
    private static final int INFO_PROGRESS = 3;

    // Ringtone types passed to the ringtone service
    private static final int RINGTONE = 1;
    /**
     * getRingtoneTypeLabel accepts only these three values and throws for any other, and
     * setRingtoneForItem forwards the value unchanged in the service intent.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;

    /**
     * These two keys live in the named preference file from getPreferences2, so the modes persist
     * across launches.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These keys live in the per-activity file from getPreferences(MODE_PRIVATE), a different file
     * from the shuffle and repeat modes; saveListPosition writes all three, restoreListPosition
     * reads only the list position.
     */
    private static final String PLAYLIST_POSITION = "listIndex";
    private static final String PLAYLIST_ITEM = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Checked in onActivityResult when the user comes back from the system screen that grants
     * permission to change system settings.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a value is only
     * restored if both sides use the same constant.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD7HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Looked up in onCreate through ThemeHelper.getThemeColor while still -1; the share paths pass
     * it to ThemeHelper.getDisplayName for their fallback text.
     */
    int appNameIndex = -1;
    /**
     * With pendingRingtoneType, carries one ringtone request across the permission dialogs and
     * their callbacks; -1 in both means nothing is pending, and each finishing path resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, requestRingtoneSet and requestWriteSettingsPermission store the list
     * position of the chosen track here, and it is passed to setRingtoneForItem as that position.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so showToast replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Starting values; applyThemeColors replaces them when a swatch or a toolbar theme color is
     * available and otherwise leaves them as they are.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBound becomes true only once the connection callback fires; serviceBindRequested
     * marks that bindService was already called, so onStart and playTrack do not bind again while
     * the connection is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which context actions
     * onContextItemSelected carries out; with shareEnabled and menuShareEnabled false, the share
     * entries stay out of both menus.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean menuShareEnabled = false;
    private int toolbarColor;
    /**
     * Flipped by each blink step; decides the visibility the next step applies.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * List position from the "AutoPlayTrack" launch extra, -1 when absent; refreshList or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String name = "Audio";
        name = name.toLowerCase();
        name += "_event";
        return name;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String name = getString(R.string.Audio218357_activity_title);
        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String name = "Audio";
        return name;
    }

    /**
     * Builds share text as the title, then the non-empty parts among artist, album and year in
     * parentheses separated by commas, then the uri when hasUrl() is true, all wrapped in the
     * listening_to format. Example: title "Song", artist "Ann", no album, year "2001" gives "Song
     * (Ann, 2001)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one part is present, so a title
                // without metadata stays bare.
                if(showArtist || showAlbum || showYear)
                {
                    title += " (";
                    // When the artist is missing, the first present part opens the list, so no
                    // leading comma appears: no artist, no album and year "2001" gives "Song
                    // (2001)".
                    if(showArtist)
                    {
                        title += artist;
                        if(showAlbum)
                        {
                            title += ", " + album;
                        }
                        if(showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if(showAlbum)
                        {
                            title += album;
                            if(showYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if(showYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // The uri is appended after a single space, following the closing parenthesis when
                // there is one.
                boolean isVisible = item.hasUrl();
                if(isVisible)
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                // Without a title the uri alone is used; with neither, text stays empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // The format is applied even when text is empty, so a null item still yields the localized
        // wording around an empty string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes a fixed platform name to the shared checker.
        String parentPlatform = "material";
        return themeHelper.isReachable(this, parentPlatform);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The empty body means the superclass implementation is not called here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Resolves the two tints and paints the controls. A secondaryColor of -1 means no swatch: the
     * primary tint then comes from the toolbar theme when that attribute resolves, and otherwise
     * keeps its previous value. The secondary tint is derived from the theme and the primary tint,
     * or equals the primary tint when no theme is found.
     */
    private void applyThemeColors(int secondaryColor)
    {
        if(secondaryColor == -1)
        {
            int themeAttributeResource =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeAttributeResource != 0)
            {
                secondaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, themeAttributeResource));
                primaryTint = secondaryColor;
            }
        }
        else
        {
            primaryTint = secondaryColor;
        }

        // Starting from the primary tint means a missing toolbar theme leaves both tints equal.
        secondaryTint = primaryTint;
        int themeAttributeResource =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeAttributeResource != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, themeAttributeResource), primaryTint);
        }

        // Play / pause buttons
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Track title, time, and navigation
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators use the secondary tint
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to the primary tint.
        if(imageView != null)
        {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * A primarySwatch of -1 leaves the controls' background unchanged; contentSwatch is passed on
     * as is, so -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int contentSwatch)
    {
        if(primarySwatch != -1)
        {
            toolbarColor = primarySwatch;
            // Give the music controls the toolbar's color
            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(toolbarLayout != null)
            {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentSwatch);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classNamesArray =
            getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    /**
     * Only the fully mounted state counts; a read-only mount returns false, which makes
     * setRingtoneForItem refuse with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager is treated as a device with telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * Maps RINGTONE, NOTIFICATION and ALARM to their labels for toast messages; any other value,
     * such as 3, throws IllegalArgumentException before getString is reached.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int textId = 0;
        String label;
        switch(ringtoneType)
        {
            case RINGTONE:
                textId = R.string.ringtone;
                break;

            case NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            case ALARM:
                textId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        label = getString(textId);
        return label;
    }

    /**
     * which is a list position. Checks run in order: storage mounted, playlist present, valid
     * index holding an item, item not live, and for RINGTONE a device with telephony. The first
     * failing check shows a long toast; if all pass, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneForItem(int which, int ringtoneType)
    {
        boolean mounted = isExternalStorageMounted();
        if(mounted)
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(which))
                {
                    item = playlist.getItem(which);
                }
                if(item != null)
                {
                    // Live items are refused for every type, ringtone, notification and alarm
                    // alike.
                    if(item.type.isLive())
                    {
                        String type = getRingtoneTypeLabel(ringtoneType);
                        CharSequence message =
                            getString(R.string.unable_to_set_live_stream, type);

                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    }
                    else if(!hasTelephony() && ringtoneType == RINGTONE)
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still sent to the service on a device without it.
                        CharSequence message =
                            getString(R.string.unable_to_set_ringtone_on_wifi);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    }
                    else
                    {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MiviVan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                        intent.putExtra("com.MiviVan.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    CharSequence message =
                        getString(R.string.error_could_not_get_selected_item);

                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, message, duration);
                    toast.show();
                }
            }
            else
            {
                CharSequence message =
                    getString(R.string.error_no_playlist);

                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, message, duration);
                toast.show();
            }
        }
        else
        {
            String type = getRingtoneTypeLabel(ringtoneType);
            CharSequence message =
                getString(R.string.unable_to_set_no_external_storage, type);

            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, message, duration);
            toast.show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps, which call neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the permission is granted at
     * install.
     */
    private boolean canWriteSettings()
    {
        boolean granted;
        int version = Build.VERSION.SDK_INT;
        if(version >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        else
        {
            granted = true; // Always granted prior to API 23
        }
        return granted;
    }

    /**
     * Stores the pending request first, because the answer arrives later in onActivityResult,
     * which reads both fields to resume requestRingtoneSet.
     */
    private void requestWriteSettingsPermission(int requestCode, int which)
    {
        permissionRequestCode = requestCode;
        pendingRingtoneType = which;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // This which is the button id and shadows the method's which parameter, which
                    // was already saved to pendingRingtoneType.
                    switch(which)
                    {
                        // Handle 'OK'
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: uri opens the settings page for the app with that package
                            // name; onActivityResult then rechecks canWriteSettings.
                            intent.setData(Uri.parse("package:com.MiviVan"));
                            startActivityForResult(intent
                                , REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }

                        // Handle 'Cancel'
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // Any other outcome clears the pending pair so a later result cannot
                            // act on a stale request.
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * true only for a non-null uri that differs from lastHtml; null gives false. The method reads
     * lastHtml but never updates it.
     */
    private boolean hasNewHtml(String uri)
    {
        boolean isNewHtml = false;
        if(uri != null)
        {
            if(!uri.equals(lastHtml))
            {
                isNewHtml = true;
            }
        }
        return isNewHtml;
    }

    /**
     * Second step of the ringtone flow, after write-settings access. It records the pending pair,
     * then checks WRITE_EXTERNAL_STORAGE. Without it, the system request is made directly or after
     * a rationale dialog, and onRequestPermissionsResult finishes the job; with it, the item is
     * set at once and the pair is cleared. Codes 1, 2 and 3 select ringtone, notification and
     * alarm.
     */
    private void requestRingtoneSet(int pRequestCode, int which)
    {
        permissionRequestCode = pRequestCode;
        pendingRingtoneType = which;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Before API 23 a permission declared in the manifest reports as granted, so older devices
        // go straight to the else branch.
        int result = ContextCompat.checkSelfPermission(this, permission);

        if(result != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before without asking not to be asked
            // again; the dialog then explains the request first.
            boolean shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permission);

            if(shouldShowRationale)
            {
                int textId = R.string.file_save_permission_request;
                String message = getString(textId);

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                // Handle 'OK'
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    String permission =
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // Uses the field rather than pRequestCode because this
                                    // callback runs after the dialog is answered; the field still
                                    // holds the same code, since the method set it first.
                                    ActivityCompat.requestPermissions(Audio218357.this,
                                        new String[]{permission}
                                        , permissionRequestCode);
                                    break;
                                }

                                // Handle 'Cancel'
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    };

                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // The result comes back in onRequestPermissionsResult under pRequestCode.
                ActivityCompat.requestPermissions(this, new String[]{permission},
                    pRequestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch(pRequestCode)
            {
                // A code other than 1, 2 or 3 does nothing here, and the pending pair is still
                // cleared.
                case 1:
                {
                    setRingtoneForItem(pendingRingtoneType, RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneForItem(pendingRingtoneType, NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneForItem(pendingRingtoneType, ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Applies the mode to both playlists, repaints the indicator, persists it under
     * PLAYLIST_MODE_KEY and toasts message when it is non-empty. Choosing SEQUENTIAL only records
     * the mode; no list is reordered in this method.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        Playlist currentPlaylist = null;

        // The activity's list is shuffled first. The service's list is shuffled only when
        // hasSameOrder reports that its order differs from this one.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if(audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }

        if(currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE)
            {
                boolean sameOrder = false;
                if(playlist != null)
                {
                    sameOrder = currentPlaylist.hasSameOrder(playlist);
                }
                if(!sameOrder)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPreferences2();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                String value = mode.name();
                editor.putString(PLAYLIST_MODE_KEY, value);
                // commit stores the value before returning, so the next getShuffleMode call
                // already sees it.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the secondary tint; SHUFFLE keeps whatever
     * drawable is set and applies the primary tint, so the active mode stands out.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        int tint = 0;
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                }

                case SHUFFLE:
                {
                    tint = primaryTint;
                    break;
                }

                default:
                {
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint and ALL_TRACKS the repeat icon in the primary tint; the final setColorFilter
     * decides the color seen.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        int tint = 0;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            switch(mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int attribute = R.attr.colorPrimary;
                    tint = ThemeUtils.resolveColor(this, attribute);
                    imageView.setColorFilter(tint);
                    tint = primaryTint;
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so playback follows at once; then the local playlist, the
     * indicator and the REPEAT_MODE_KEY preference follow, and message is toasted only when
     * non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPreferences2();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                String value = mode.name();
                editor.putString(REPEAT_MODE_KEY, value);
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Despite its name, tests only that the service exists and its playlist isSameAs this screen's
     * playlist; a paused or stopped service holding the same list also gives true.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this screen's
     * playlist; in every other case the play button shows. Example: while the service plays
     * another screen's list, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if(isPlaying)
        {
            showPause = isCurrentPlaylistPlaying();
        }

        if(playButton == null)
        {
            int id = R.id.play;
            playButton = (ImageButton)findViewById(id);
        }

        if(playButton != null)
        {
            if(showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the controls in line with the service. When it holds this screen's list, the seek bar
     * gets the track's duration as maximum and the current position, the labels get formatted
     * times, and progress updates are scheduled while playing; otherwise the controls reset to
     * zero, the no_track title shows and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop nulls the field.
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if(progressBar != null)
        {
            boolean serviceIsActive =
                audioService != null && isCurrentPlaylistPlaying();

            if(serviceIsActive)
            {
                progressBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if(hasTrack)
                {
                    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no label view is cached yet or
                    // the label still shows no_track, so a title set by a broadcast is not
                    // overwritten.
                    if(trackTitleView == null || statusText == null
                       || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String seekTime;
                    // A position of -1 from the service is shown as 0 and "0:00".
                    if(position != -1)
                    {
                        progressBar.setProgress(position);
                        seekTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        seekTime = "0:00";
                    }

                    setCurrentTime(seekTime);

                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    if(audioService.isPlaying())
                    {
                        // progressRunnable then reschedules itself each second while the service
                        // keeps playing.
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags act: they seek
                // the service when it holds this list, and the time label follows the thumb either
                // way.
                SeekBar.OnSeekBarChangeListener listener1 =
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if(fromUser && audioService != null)
                            {
                                if(isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                String text = TimeFormatter.format(progress);
                                setCurrentTime(text);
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
                    };

                progressBar.setOnSeekBarChangeListener(listener1);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopTimeBlink();

                // recyclerView is assumed non-null here, as set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkController blinkTask =
        new BlinkController(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // blinkVisible is read before it is flipped, so the first step after the
                    // initial false hides the label and the next one shows it.
                    if(currentTimeView != null)
                    {
                        int visibility = View.INVISIBLE;
                        if(blinkVisible)
                        {
                            visibility = View.VISIBLE;
                        }

                        currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
        );

    /**
     * Binding to AudioService lands here. Once the service is known, the controls are refreshed,
     * the time starts blinking if this list is paused, the two playlists are reconciled, any
     * pending auto-play runs and the indicators are redrawn from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // audioService is null-checked below, so a null from serviceReference.get() only skips the
            // playlist sync.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if(audioService != null && isCurrentPlaylistPlaying()
               && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service already holding an equivalent non-empty list wins: this screen adopts
                // that object so both share one current index and order. A service with no list or
                // an empty one gets this screen's list instead. If the service holds a different
                // non-empty list, neither side changes.
                if(currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if(playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack takes precedence over autoPlayPending; both are consumed here so a
                // later refreshList does not play again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read preferences first, so the indicators show the
            // saved choice rather than the service list's modes.
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file "audio_cache.dat" and passes the screen-specific key
     * "Audio218357_cache.dat" to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            String filename = "audio_cache.dat";
            audioCache.selectFile(filename);
            String fileKey = "Audio218357" + "_" + "cache.dat";
            audioCache.mergeAndDelete(fileKey);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears cacheRequest; audioCache keeps its reference.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * A named file shared by every caller using the same name, unlike getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPreferences2()
    {
        String key = "com.MiviVan.AudioActivity";
        SharedPreferences preferences =
            getSharedPreferences(key, Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * A missing key yields SEQUENTIAL; a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException. null is returned only when preferences is null.
     */
    private ShuffleMode loadShuffleModePref()
    {
        ShuffleMode value = null;
        SharedPreferences preferences = getPreferences2();
        if(preferences != null)
        {
            String key = PLAYLIST_MODE_KEY;
            String defaultValue = ShuffleMode.SEQUENTIAL.name();
            String modeString = preferences.getString(key, defaultValue);
            value = ShuffleMode.valueOf(modeString);
        }
        return value;
    }

    /**
     * A missing key yields OFF; a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException. null is returned only when preferences is null.
     */
    private RepeatMode loadRepeatModePref()
    {
        RepeatMode value = null;
        SharedPreferences preferences = getPreferences2();
        if(preferences != null)
        {
            String key = REPEAT_MODE_KEY;
            String defaultValue = RepeatMode.OFF.name();
            String repeatModeString = preferences.getString(key, defaultValue);
            value = RepeatMode.valueOf(repeatModeString);
        }
        return value;
    }

    /**
     * The preference wins whenever the file exists, because loadRepeatModePref then returns a
     * value; the playlist, service and OFF fallbacks apply only when it returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode value = loadRepeatModePref();
        if(value == null)
        {
            if(playlist != null)
            {
                value = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                value = audioService.getRepeatMode();
            }
            else
            {
                value = RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode value = loadShuffleModePref();
        if(value == null)
        {
            if(playlist != null)
            {
                value = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                value = audioService.getShuffleMode();
            }
            else
            {
                value = ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Ends blinking and forces the label visible, so a blink stopped on its hidden step does not
     * leave the time blank.
     */
    private void stopTimeBlink()
    {
        if(blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws progress from the service's position and posts itself again after 1000 ms while the
     * service is playing; it stops once playback stops, the service is gone or onStop has nulled
     * progressBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null && progressBar != null)
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                {
                    progressBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and reused, so
     * a new message replaces the visible one.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                int duration = Toast.LENGTH_SHORT;
                String message2 = "";
                toast = Toast.makeText(this, message2, duration);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when no view is found, so saved state and later comparisons still
     * see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            int id = R.id.track_title;
            trackTitleView = (TextView)findViewById(id);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            int id = R.id.time_total;
            totalTimeView = (TextView)findViewById(id);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The playlist is passed through the manager's static setter, while the intent carries only
     * the action and the file name; PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
     */
    private void savePlaylist()
    {
        String action = "com.MiviVan.Audio218357.PlaylistManager.action.SAVE";
        Intent intent =
            new Intent(action, null, this, Audio218357_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio218357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches an adapter on first use or hands the current playlist to the existing one, restores
     * the saved scroll position, then plays any pending track. It returns early when the list view
     * is missing or nothing is pending; without a bound service the pending values stay for
     * onServiceConnected.
     */
    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio218357));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            // A requested track plays only if the service is stopped, or paused on a different
            // list, so an active session on the same list is not restarted; autoPlayTrack is
            // cleared whether or not it played.
            if(autoPlayTrack >= 0)
            {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped()
                   || (audioService.isPaused() && !sameTracks))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if(!autoPlayPending)
                {
                    return;
                }
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped()
                   || (audioService.isPaused() && !sameTracks))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the list cursor to which, then hands the playlist to the service and starts it with
     * the play action and TRACK_INDEX. If the adapter has no item at that position or the service
     * is not bound, only the cursor moves. Binding is requested when not yet bound; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int which)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(which) : null;
        if(item == null || audioService == null)
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        String action = audioService.getPlayAction();
        Class cls = audioService.getClass();
        Intent intent =
            new Intent(action, null, this, cls);
        intent.putExtra("com.MiviVan.extra.TRACK_INDEX", which);
        startService(intent);
        // Nulling the cached title view makes updatePlaybackUi look it up again and take the title
        // from the service.
        trackTitleView = null;
        if(!serviceBound)
        {
            int flags = Context.BIND_AUTO_CREATE;
            serviceBindRequested = true;
            bindService(intent, serviceConnection, flags);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    /**
     * Fills the info dialog from an item and optional stream metadata. It may be called from a
     * task callback, so the view work is posted to handler. With non-empty metadata the song title
     * is added after a blank line, so "Radio" becomes "Radio", a blank line, then the song, and a
     * five-line statistics block of status, current and unique listeners, peak, maximum and
     * bitrate is built. Artist, album and year are always cleared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Cleared before posting, so the progress dialog's cancel listener finds no task to
        // cancel.
        infoTask = null;
        pendingInfoItem = null;

        if(handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The spinner is removed rather than dismissed so the next
                        // showDialog(INFO_PROGRESS) creates it anew.
                        removeDialog(INFO_PROGRESS);
                        String shoutcast = "";
                        if(metadata != null && metadata != StreamMetadata.empty())
                        {
                            String newLine = System.getProperty("line.separator");

                            String title = item.title;
                            if(metadata.getSongTitle().length() > 0)
                            {
                                title += newLine + newLine
                                    + metadata.getSongTitle();
                            }

                            trackInfoTitle = title;

                            String onlineYes =
                                getString(R.string.metadata_status_online);
                            String onlineNo =
                                getString(R.string.metadata_status_offline);

                            // metadata.online is read as a flag: any non-zero value shows as
                            // online.
                            String status = (metadata.online != 0) ? onlineYes
                                                                   : onlineNo;

                            String current =
                                getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners,
                                          metadata.uniqueListeners);

                            String line3 =
                                getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners);

                            String line4 =
                                getString(R.string.metadata_max_listeners,
                                          metadata.maxListeners);

                            String line5 =
                                getString(R.string.metadata_bitrate,
                                          metadata.bitrate);

                            shoutcast = status + newLine
                                + current + newLine
                                + line3 + newLine
                                + line4 + newLine
                                + line5;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(INFO_DIALOG);
                        Audio218357.this.hasNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * false without a cache service or with a null or empty name; otherwise checks that the file
     * exists at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCache != null && fileName != null && fileName.length() > 0
            && new File(audioCache.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.prepare();
                // This branch runs when the service holds a playlist that is not the same object
                // as this activity's list. The new list is taken over only if isSameAs() accepts
                // it. Otherwise the method returns and the service keeps playing what it has.
                if(!serviceList.matches(playlist))
                {
                    if(!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept when it still points at its current item.
                    // Otherwise that item is found in the new list by indexOf, then by uri.
                    // Example: the current item sits at 3 in the old list and 5 in the new one, so
                    // the new list's index becomes 5; an index not valid in the new list leaves
                    // its index unchanged.
                    int oldIndex = serviceList.getCurrentIndex();

                    if(oldIndex == -1
                       || !AudioItem.areSame(serviceList.getItem(oldIndex),
                                               audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if(oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes over the service's playback state, so a later
                // saveListPosition records the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This is also reached when the service had no playlist at all, so the first list is
            // always handed over. startPosition is reset to 0 after every setPlaylist in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Routes button taps by view id. Play hands the list to the service and starts it at the
     * list's current index; pause and stop only send actions. Prev and next drive the service when
     * it holds this list, otherwise only this list's cursor moves. The shuffle indicator toggles,
     * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                // Taps before the service binds do nothing.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    String action = audioService.getPlayAction();
                    Class cls = audioService.getClass();
                    Intent intent =
                        new Intent(action, null, this, cls);
                    int trackIndex = 0;
                    if(playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.MiviVan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    String action = audioService.getPauseAction();
                    Class cls = audioService.getClass();
                    Intent intent =
                        new Intent(action, null, this, cls);
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    String action = audioService.getStopAction();
                    Class cls = audioService.getClass();
                    Intent intent =
                        new Intent(action, null, this, cls);
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                if(isCurrentPlaylistPlaying())
                {
                    String action = audioService.getPrevAction();
                    Class cls = audioService.getClass();
                    Intent intent =
                        new Intent(action, null, this, cls);
                    startService(intent);
                }
                else if(playlist != null)
                {
                    // Without the service on this list, only the list's cursor moves and the rows
                    // are redrawn; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    CharSequence message =
                        getString(R.string.error_no_playlist);

                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, message, duration);
                    toast.show();
                }
            }
            else if(id == R.id.next)
            {
                if(isCurrentPlaylistPlaying())
                {
                    String action = audioService.getNextAction();
                    Class cls = audioService.getClass();
                    Intent intent =
                        new Intent(action, null, this, cls);
                    startService(intent);
                }
                else if(playlist != null)
                {
                    // The advance is marked MANUAL because it comes from the user pressing next.
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    CharSequence message =
                        getString(R.string.error_no_playlist);

                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, message, duration);
                    toast.show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                ShuffleMode mode = getShuffleMode();
                ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                String message;
                // Any mode other than SEQUENTIAL turns shuffle off on this tap.
                if(mode == ShuffleMode.SEQUENTIAL)
                {
                    newMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, message);
            }
            else if(id == R.id.indicator_repeat)
            {
                RepeatMode mode = getRepeatMode();
                RepeatMode newMode;
                String message;
                switch(mode)
                {
                    case OFF:
                    {
                        newMode = RepeatMode.ONE_TRACK;
                        message =
                            getString(R.string.repeating_current_song);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        newMode = RepeatMode.ALL_TRACKS;
                        message =
                            getString(R.string.repeating_all_songs);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        newMode = RepeatMode.OFF;
                        message =
                            getString(R.string.repeat_is_off);
                        break;
                    }

                    // A mode outside the three handled ones leaves everything unchanged and shows
                    // no toast.
                    default:
                    {
                        return;
                    }
                }
                setRepeatMode(newMode, message);
            }
        }
    }

    /**
     * Asks the playlist manager for the saved list, no older than maxAgeMillis; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver falls back to
     * expandPlaylist on the latter.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        String action =
            "com.MiviVan.Audio218357.PlaylistManager.action.LOAD";
        Intent intent =
            new Intent(action, null, this, Audio218357_PlaylistManager.class);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list from the four resource arrays through the playlist manager. An empty
     * playlist carrying the key, origin, current modes and this class's name as id goes through
     * the static setter; the intent carries the array ids, the file name and a request to save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
     * spinner runs meanwhile.
     */
    private void expandPlaylist()
    {
        String action =
            "com.MiviVan.Audio218357.PlaylistManager.action.EXPAND";
        // The application context names the component; startService is still called on this
        // activity.
        Intent intent =
            new Intent(action, null, getApplicationContext(),
                       Audio218357_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio218357/playlist_15";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;
        builder.id = this.getClass().getName();

        Audio218357_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio218357_track_files);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio218357_track_titles);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio218357_track_descriptions);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio218357_track_types);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.MiviVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshAnimating
     * so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation()
    {
        boolean updateStatus;

        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            updateStatus = false;
        }
        else
        {
            updateStatus = true;
        }
        refreshAnimating = updateStatus;
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved dialog and refresh
     * state, then obtains a playlist: built directly from resources, loaded or expanded through
     * the playlist manager, or, when the manager is already loading, left to its broadcast.
     * Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean gettingTrackInfo;
        String text = null;
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218357_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            int layoutResource = R.layout.music_controls;
            stub.setLayoutResource(layoutResource);
            int layoutId = -1;
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
            stub.setInflatedId(layoutId);
            View contentView = stub.inflate();
            if(contentView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            int id = R.id.play;
            playButton = (ImageButton)findViewById(id);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            int id = R.id.pause;
            pauseButton = (ImageButton)findViewById(id);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        int id = R.id.prev;
        ImageButton button = (ImageButton)findViewById(id);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        id = R.id.next;
        button = (ImageButton)findViewById(id);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        id = R.id.indicator_shuffle;
        button = (ImageButton)findViewById(id);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        id = R.id.indicator_repeat;
        button = (ImageButton)findViewById(id);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        id = R.id.recycler;
        recyclerView = (RecyclerView)findViewById(id);
        // The layout must contain R.id.recycler; nothing here checks for null.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameIndex == -1)
        {
            appNameIndex = ThemeHelper.getThemeColor(this);
        }

        if(bundle != null)
        {
            String key = KEY_SHOWING_TRACK_INFO;
            boolean flag = bundle.getBoolean(key);
            showingTrackInfo = flag;
            // gettingTrackInfo makes the playlist load below use a max age of 0 when an info
            // dialog was showing or being fetched.
            gettingTrackInfo = flag;

            key = KEY_LAST_BAD7HTML;
            text = bundle.getString(key);
            lastHtml = text;

            key = KEY_GETTING_TRACK_INFO;
            AudioItem item = (AudioItem)bundle.getParcelable(key);
            pendingInfoItem = item;
            if(item != null)
            {
                // A restored pending item means a fetch was under way, so it also counts as
                // getting track info.
                gettingTrackInfo = true;
            }

            key = KEY_TRACK_INFO_TITLE;
            text = bundle.getString(key);
            trackInfoTitle = text;

            key = KEY_TRACK_INFO_ALBUM;
            text = bundle.getString(key);
            trackInfoAlbum = text;

            key = KEY_TRACK_INFO_ARTIST;
            text = bundle.getString(key);
            trackInfoArtist = text;

            key = KEY_TRACK_INFO_YEAR;
            text = bundle.getString(key);
            trackInfoYear = text;

            key = KEY_TRACK_INFO_SHOUTCAST;
            text = bundle.getString(key);
            trackInfoShoutcast = text;

            key = KEY_TRACK_INFO_DESCRIPTION;
            text = bundle.getString(key);
            trackInfoDescription = text;

            key = KEY_TRACK_INFO_SCROLL_Y;
            int intValue = bundle.getInt(key, 0);
            trackInfoScrollY = intValue;

            key = KEY_STATUS_TEXT;
            text = bundle.getString(key);
            statusText = text;
            if(statusText != null)
            {
                // The restored title is pushed into the label right away so it shows before the
                // service reconnects.
                setTrackTitle(statusText);
            }

            key = KEY_START_PROGRESS_WHEN_ACTION_READY;
            flag = bundle.getBoolean(key);
            refreshAnimating = flag;

            key = KEY_NEED_REFRESH_ACTION;
            flag = bundle.getBoolean(key);
            needsRefresh = flag;

            key = KEY_PLAYLIST_IS_EXPANDABLE;
            playlistExpandable = bundle.getBoolean(key);
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; a recreation with a saved bundle does
        // not play again.
        if(intent != null && bundle == null)
        {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading, no second request is made; its broadcast reaches
        // PlaylistManagerReceiver once onStart registers it.
        boolean isLoading = Audio218357_PlaylistManager.isLoading(this);

        if(!isLoading)
        {
            int resource = R.array.Audio218357_track_types;
            int resource2 = R.array.Audio218357_track_files;
            // When isExpandable is true, the list comes through the playlist manager.
            // Otherwise it is built here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, resource, resource2);

            // A fixed playlist is built at once from the four arrays with the saved modes, so
            // refreshList can show it immediately.
            if(!playlistExpandable)
            {
                String playlistId = "Audio218357/playlist_15";
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.key = playlistId;

                resource2 = R.array.Audio218357_track_files;
                int resource3 = R.array.Audio218357_track_titles;
                int resource4 = R.array.Audio218357_track_descriptions;
                int resource5 = R.array.Audio218357_track_types;
                builder = builder.fromResources(this, resource2, resource3, resource4, resource5);

                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                ShuffleMode shuffleMode = getShuffleMode();
                builder.shuffleMode = shuffleMode;
                RepeatMode repeatMode = getRepeatMode();
                builder.repeatMode = repeatMode;
                String className = this.getClass().getName();
                builder.id = className;

                playlist = builder.build();

                refreshList();
            }
            else
            {
                // The refresh item is kept because this list can be expanded again.
                needsRefresh = true;
                long maxAgeMillis = LOAD_PLAYLIST_MAX_AGE_DEFAULT;
                if(showingTrackInfo || gettingTrackInfo)
                {
                    // 0 replaces the one-day default when an info dialog was showing or being
                    // fetched.
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
        }
        else
        {
            // On recreation these values already came from the bundle; on a fresh start they are
            // worked out again here.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218357_track_types, R.array.Audio218357_track_files);
                needsRefresh = playlistExpandable;
            }
            if(Audio218357_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task with interruption and drops references; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a request is pending, the flow continues with the storage permission step; otherwise the
     * pending pair is cleared. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestRingtoneSet(permissionRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the ones requestRingtoneSet uses. An empty grantResults, as when the
     * request is interrupted, counts as a denial. The pending pair is cleared after every result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, RINGTONE);
                }
                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Runs only for expandable lists. A status of EXPANDED re-expands from resources, SAVED
     * reloads the saved file with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status =
                Audio218357_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = LOAD_PLAYLIST_MAX_AGE_DEFAULT;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Reads the player type, binds both services once, registers the three local receivers and
     * draws the controls. Until onServiceConnected runs, audioService may be null and the controls
     * show the idle state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The requested flag keeps a second bind from being made while the first is still pending.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            String action = "com.MiviVan.audio.action.START";
            Intent intent =
                    new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
            int flags = Context.BIND_AUTO_CREATE;
            bindService(intent, serviceConnection, flags);
            // The cache service is bound only together with the audio service, under the same
            // flags, and onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, flags);
        }

        if(audioServiceReceiver == null)
        {
            // These five actions are the ones AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
            filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.MiviVan.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MiviVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MiviVan.SetRingtoneService.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MiviVan.Audio218357.PlaylistManager.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops cached views so the next updatePlaybackUi
     * looks them up afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable
           && !Audio218357_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound together because onStart binds them together; unbinding a
        // connection that was never bound throws IllegalArgumentException.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the scroll position, and with a playlist its current index and playback state, to
     * per-activity preferences each time the screen is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        instanceRetained = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        instanceRetained = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    /**
     * Inflates the options menu, removes share unless menuShareEnabled, keeps refresh only when
     * needsRefresh, and starts a refresh animation that was requested before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuResId = R.menu.audio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);

        if(menuShareEnabled)
        {
            int id = R.id.share;
            MenuItem item = menu.findItem(id);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needsRefresh)
        {
            int id = R.id.refresh;
            refreshMenuItem = menu.findItem(id);
            if(refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            int id = R.id.refresh;
            menu.removeItem(id);
        }

        boolean value = super.onCreateOptionsMenu(inflater, menu, false);
        return value;
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes; any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int id = R.id.shuffle_mode;
        MenuItem item = menu.findItem(id);
        if(item != null)
        {
            SubMenu menu2 = item.getSubMenu();
            if(menu2 != null)
            {
                int itemId = R.id.shuffle_mode_off;
                if(getShuffleMode() != ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_on;
                }
                item = menu2.findItem(itemId);
                if(item != null)
                {
                    boolean checked = true;
                    item.setChecked(checked);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu menu2 = item.getSubMenu();
            if(menu2 != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default:
                    {
                        break;
                    }
                }
                item = menu2.findItem(itemId);
                if(item != null)
                {
                    boolean checked = true;
                    item.setChecked(checked);
                }
            }
        }
        boolean value = super.onPrepareOptionsMenu(menu);
        return value;
    }

    /**
     * Handles the options menu. Shuffle entries do not mark themselves handled, so the base class
     * also receives them; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean isHandled = false;

        int itemId = item.getItemId();

        if(itemId == R.id.refresh)
        {
            // The scroll position is saved before expanding so refreshList can restore it when the
            // new list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            isHandled = true;
        }
        else if(itemId == R.id.goto_current_track)
        {
            isHandled = true;
            CharSequence message =
                getString(R.string.no_current_track);

            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, message, duration);
            toast.show();
        }
        else if(itemId == R.id.shuffle_mode_on)
        {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        }
        else if(itemId == R.id.shuffle_mode_off)
        {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        }
        else if(itemId == R.id.repeat_mode_off)
        {
            RepeatMode mode = RepeatMode.OFF;

            if(playlist != null)
            {
                setRepeatMode(mode, null);
                isHandled = true;
            }
        }
        else if(itemId == R.id.repeat_mode_single)
        {
            RepeatMode mode = RepeatMode.ONE_TRACK;

            if(playlist != null)
            {
                setRepeatMode(mode, null);
                isHandled = true;
            }
        }
        else if(itemId == R.id.repeat_mode_all)
        {
            RepeatMode mode = RepeatMode.ALL_TRACKS;

            if(playlist != null)
            {
                setRepeatMode(mode, null);
                isHandled = true;
            }
        }
        else if(itemId == R.id.stop)
        {
            isHandled = true;

            if(audioService != null)
            {
                String action = audioService.getStopAction();
                Class cls = audioService.getClass();
                intent = new Intent(action, null, this, cls);
            }

            if(intent != null)
            {
                startService(intent);
            }
        }
        else if(itemId == R.id.share)
        {
            isHandled = true;

            String nowPlayingText = "";

            // Share text comes from the service's track when it has one, skipping a no_track title
            // and adding the uri, then from this list's current item, and finally from the app's
            // display name.
            if(audioService != null && audioService.hasTrack())
            {
                String title = audioService.getTrackTitle();
                if(title != null && title.length() > 0
                   && !title.equals(getString(R.string.no_track)))
                {
                    nowPlayingText =
                        getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if(item2 != null && item2.hasUrl())
                {
                    if(nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item2.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem item2 = playlist.getCurrentItem();
                nowPlayingText =
                    buildNowPlayingText(item2);
            }

            if(nowPlayingText.length() == 0)
            {
                String nowPlayingName =
                    ThemeHelper.getDisplayName(this, appNameIndex);
                nowPlayingText = getString(R.string.listening_to, nowPlayingName);
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT
                , nowPlayingText);
            startActivity(intent);
        }

        if(!isHandled)
        {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * INFO_DIALOG inflates a fresh info view each time the dialog is created and keeps it in
     * trackInfoView for onPrepareDialog. INFO_PROGRESS is an indeterminate spinner whose cancel
     * stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView =
                    inflater.inflate(layoutId, null);

                int titleId = R.string.track_info_dialog_title;
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(titleId)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps onSaveInstanceState from marking a
                                // closed dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                int resId = R.string.getting_track_info;
                String message = getString(resId);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener listener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if(infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                // Removing the dialog lets the next request build a new spinner,
                                // which runs onPrepareDialog and starts a fresh fetch.
                                removeDialog(INFO_PROGRESS);
                            }
                        }
                    };
                progressDialog.setOnCancelListener(listener);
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

    /**
     * Scrolls to the saved first row, defaulting to 0; the saved index and state are not read
     * here.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int position = preferences.getInt(PLAYLIST_POSITION, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first completely visible row; NO_POSITION, as for an empty list, is stored as 0.
     * When a playlist exists its playback state name and current index are saved too.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    String key = PLAYLIST_POSITION;
                    editor.putInt(key, position);

                    if(playlist != null)
                    {
                        String key2 = PLAYER_STATE;
                        String playerState = playlist.playbackState.name();
                        editor.putString(key2, playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        key2 = PLAYLIST_ITEM;
                        editor.putInt(key2, currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the fields onCreate reads back. The pending item is stored only while a fetch is
     * running, and the scroll offset only while the info dialog is showing and its scroll view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingInfoItem != null)
        {
            Parcelable parcelable = pendingInfoItem;
            String key = KEY_GETTING_TRACK_INFO;
            outState.putParcelable(key, parcelable);
        }

        String value = lastHtml;
        String key = KEY_LAST_BAD7HTML;
        outState.putString(key, value);

        boolean showingInfo = showingTrackInfo;
        key = KEY_SHOWING_TRACK_INFO;
        outState.putBoolean(key, showingInfo);

        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                int id = R.id.scrollview;
                View view = trackInfoView.findViewById(id);
                if(view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    key = KEY_TRACK_INFO_SCROLL_Y;
                    outState.putInt(key, trackInfoScrollY);
                }
            }
        }

        key = KEY_TRACK_INFO_TITLE;
        String text = trackInfoTitle;
        outState.putString(key, text);

        key = KEY_TRACK_INFO_ALBUM;
        text = trackInfoAlbum;
        outState.putString(key, text);

        key = KEY_TRACK_INFO_ARTIST;
        text = trackInfoArtist;
        outState.putString(key, text);

        key = KEY_TRACK_INFO_YEAR;
        text = trackInfoYear;
        outState.putString(key, text);

        key = KEY_TRACK_INFO_SHOUTCAST;
        text = trackInfoShoutcast;
        outState.putString(key, text);

        key = KEY_TRACK_INFO_DESCRIPTION;
        text = trackInfoDescription;
        outState.putString(key, text);

        boolean value2 = refreshAnimating;
        key = KEY_START_PROGRESS_WHEN_ACTION_READY;
        outState.putBoolean(key, value2);

        key = KEY_NEED_REFRESH_ACTION;
        value2 = needsRefresh;
        outState.putBoolean(key, value2);

        key = KEY_PLAYLIST_IS_EXPANDABLE;
        value2 = playlistExpandable;
        outState.putBoolean(key, value2);

        key = KEY_STATUS_TEXT;
        text = statusText;
        outState.putString(key, text);
    }

    /**
     * Runs before each display of a managed dialog. For INFO_DIALOG it fills the view from the
     * trackInfo fields. For INFO_PROGRESS it starts the fetch, so each display of the spinner
     * starts one: live streams go to StreamInfoTask2 unless hasNewHtml says they were already
     * tried, assets to AssetInfoTask and other items to StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case INFO_DIALOG:
            {
                // Each optional section is a heading, a divider and a text; all three show when
                // the value is non-empty and are GONE otherwise.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        String text = (trackInfoTitle != null
                                       && trackInfoTitle.length() > 0)
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        int visibility = View.VISIBLE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        int visibility = View.GONE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        int visibility = View.VISIBLE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        int visibility = View.GONE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        int visibility = View.VISIBLE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        int visibility = View.GONE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        int visibility = View.VISIBLE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        int visibility = View.GONE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null
                       && trackInfoDescription.length() > 0)
                    {
                        int visibility = View.VISIBLE;
                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visibility);

                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
                            {
                                // Posted so the scroll runs after the new text is laid out; the
                                // offset is restored only when a description is shown.
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        int visibility = View.GONE;

                        if(headingView != null)
                        {
                            headingView.setVisibility(visibility);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(visibility);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }
                }

                break;
            }

            case INFO_PROGRESS:
            {
                final AudioItem item = pendingInfoItem;

                if(item != null)
                {
                    // A live stream already recorded in lastHtml skips the network and shows its
                    // title and description with empty metadata.
                    if(item.type.isLive())
                    {
                        String uri = item.uri;
                        boolean hasNewHtml = hasNewHtml(uri);
                        if(hasNewHtml)
                        {
                            pendingInfoItem = item;

                            StreamInfoTask2.AudioLoadListener listener2 =
                                new StreamInfoTask2.AudioLoadListener()
                                {
                                    @Override
                                    public void onLoaded(StreamMetadata metadata)
                                    {
                                        showTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code)
                                    {
                                        // Remember the stream so its info page is not requested again.
                                        // onLoaded follows with StreamMetadata.empty(), which shows
                                        // the item's title and description.
                                        lastHtml = url;
                                    }
                                };

                            StreamInfoTask2 shoutcastTask =
                                new StreamInfoTask2(listener2);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            StreamMetadata metadata =
                                StreamMetadata.empty();
                            showTrackInfo(item, metadata);
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;

                        TrackInfoListener listener =
                            new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(final TrackInfo info)
                                {
                                    // A read that failed comes back as null.
                                    if(info == null)
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                        return;
                                    }
                                    // Clearing these marks the fetch as finished before the dialog
                                    // switch is posted to the main thread.
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    if(handler != null)
                                    {
                                        handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(INFO_PROGRESS);
                                                    // An empty embedded title falls back to the playlist
                                                    // title; artist, album and year are taken as read,
                                                    // and the statistics section stays empty.
                                                    trackInfoTitle = (info.title != null && info.title.length() > 0)
                                                                     ? info.title : item.title;
                                                    trackInfoArtist = info.artist;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoYear = info.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(INFO_DIALOG);
                                                }
                                            }
                                        );
                                    }
                                }
                            };

                        if(item.isAsset())
                        {
                            AssetInfoTask assetTask =
                                new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String uri = item.uri;

                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor descriptor =
                                    getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch(IOException ex)
                            {
                                // An asset that cannot be opened still ends in the info dialog,
                                // showing only the playlist title and description.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(INFO_PROGRESS);
                                                StreamMetadata metadata =
                                                    StreamMetadata.empty();
                                                showTrackInfo(item, metadata);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask =
                                new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item the spinner is removed and an error toast is shown.
                    if(handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(INFO_PROGRESS);

                                    CharSequence message =
                                        getString(R.string.error_could_not_get_selected_item);

                                    int duration = Toast.LENGTH_LONG;
                                    Toast toast =
                                        Toast.makeText(Audio218357.this, message, duration);
                                    toast.show();
                                }
                            }
                        );
                    }
                }

                break;
            }
        }
    }

    /**
     * Carries out a context action: the item id is the list position and the group id picks the
     * action. Groups 16, 17 and 18 pause, stop or restart the service only when the row is its
     * current track; 11, 12, 13 and 19 play after download, download, cancel a download and delete
     * a cached copy; 14 and 15 play; 1, 2 and 3 start the ringtone flow; 4 shares; 6 opens track
     * info. Other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem pitem)
    {
        Intent intent = null;
        // The item id carries the list position given to menu.add() in onCreateItemContextMenu.
        // The group id selects the action.
        int which = pitem.getItemId();
        // INVALID_POSITION is -1; such items are left to the base class.
        if(which == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(pitem);
        }

        AudioItem item = null;
        String message = "";
        int duration = Toast.LENGTH_LONG;
        Toast toast = null;
        int groupId = pitem.getGroupId();
        switch(groupId)
        {
            case 16:
            {
                if(audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist())
                   && playlist.isCurrentIndex(which))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    String action = audioService.getPauseAction();
                    Class cls = audioService.getClass();
                    intent =
                        new Intent(action, null, this, cls);
                    startService(intent);
                }
                break;
            }

            case 17:
            {
                if(audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist())
                   && playlist.isCurrentIndex(which))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    String action = audioService.getStopAction();
                    Class cls = audioService.getClass();
                    intent =
                        new Intent(action, null, this, cls);
                    startService(intent);
                }
                break;
            }

            case 18:
            {
                if(audioService != null && playlist != null)
                {
                    boolean trackChanged = false;
                    if(playlist.isSameAs(audioService.getPlaylist())
                       && playlist.isCurrentIndex(which))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // Restart seeks the service to 0 when this row is playing and resets the
                        // row's cache value to 0 when the cache service is bound; the rows are
                        // redrawn if either happened.
                        audioService.seekTo(0);
                        trackChanged = true;
                    }
                    if(audioCache != null)
                    {
                        String uri = playlist.getUri(which);
                        audioCache.setItemValue(uri, 0);
                        trackChanged = true;
                    }
                    if(trackChanged)
                    {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 13:
            {
                if(playlist != null && audioCache != null)
                {
                    item = playlist.getItem(which);
                    if(item != null)
                    {
                        audioCache.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 11:
            {
                if(playlist != null)
                {
                    item = playlist.getItem(which);
                    if(item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // because PendingIntents whose intents match apart from extras and whose
                        // request codes are equal are treated as the same one, and with flags 0
                        // the existing one's extras would be kept.
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = item.title;
                        String action = "com.MiviVan.audio.action.PLAY";
                        Class cls = AudioService.class;
                        Intent intent2 =
                            new Intent(action, null, this, cls);
                        intent2.putExtra("com.MiviVan.extra.TRACK_INDEX", which);
                        intent2.putExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                        if(playlist2 != null)
                        {
                            intent2.putExtra("com.MiviVan.extra.PLAYLIST_ID", playlist2.id);
                        }

                        intent2.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX",
                                         Audio218357_PlaylistManager.getPrefix());

                        if(title != null && !title.isEmpty())
                        {
                            intent2.putExtra("com.MiviVan.extra.TITLE", title);
                        }

                        // A second PendingIntent, for loading the saved playlist file, travels
                        // inside the play intent.
                        Intent loadPlaylistIntent =
                            Audio218357_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent2.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT",
                                         PendingIntent.getService(this,
                                                                  IdGenerator.next(),
                                                                  loadPlaylistIntent,
                                                                  0));

                        int flags = 0;
                        PendingIntent pendingIntent =
                            PendingIntent.getService(this,
                            requestCode, intent2, flags);

                        if(pendingIntent != null)
                        {
                            // The bound cache service gets the request directly; without it,
                            // AudioCacheService is started with the download action, carrying the
                            // uri, the auto-play flag and the play PendingIntent as extras.
                            if(audioCache != null)
                            {
                                audioCache.downloadAudio(item.uri,
                                                false, true, pendingIntent);
                            }
                            else
                            {
                                intent =
                                    new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MiviVan.extra.FROM_URI", item.uri);
                                intent.putExtra("com.MiviVan.extra.AUTOPLAY", true);
                                intent.putExtra("com.MiviVan.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            CharSequence message2 =
                                getString(R.string.error_unable_to_start_audio_service);

                            toast = Toast.makeText(this, message2, duration);
                            toast.show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                if(playlist != null)
                {
                    item = playlist.getItem(which);
                    if(item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        if(audioCache == null)
                        {
                            intent =
                                new Intent("com.MiviVan.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", item.uri);
                            intent.putExtra("com.MiviVan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCache.requestDownload(item.uri);
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if(playlist != null)
                {
                    item = playlist.getItem(which);
                    if(item != null)
                    {
                        if(audioCache == null)
                        {
                            intent =
                                    new Intent("com.MiviVan.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MiviVan.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCache.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }

            case 15:
            case 14:
            {
                playTrack(which);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 1:
            {
                if(ringtoneEnabled)
                {
                    // Write-settings access is checked first; the storage permission follows
                    // inside requestRingtoneSet.
                    boolean canWriteSettings = canWriteSettings();
                    if(canWriteSettings)
                    {
                        requestRingtoneSet(1, which);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, which);
                    }
                }
                break;
            }

            case 2:
            {
                if(notificationEnabled)
                {
                    boolean canWriteSettings = canWriteSettings();
                    if(canWriteSettings)
                    {
                        requestRingtoneSet(2, which);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, which);
                    }
                }
                break;
            }

            case 3:
            {
                if(alarmEnabled)
                {
                    boolean canWriteSettings = canWriteSettings();
                    if(canWriteSettings)
                    {
                        requestRingtoneSet(3, which);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, which);
                    }
                }
                break;
            }

            case 4:
            {
                if(shareEnabled)
                {
                    if(playlist != null)
                    {
                        item = playlist.getItem(which);
                        if(item != null)
                        {
                            String nowPlayingText =
                                buildNowPlayingText(item);

                            if(nowPlayingText.length() == 0)
                            {
                                String nowPlayingName =
                                    ThemeHelper.getDisplayName(this, appNameIndex);
                                nowPlayingText = getString(R.string.listening_to, nowPlayingName);
                            }

                            intent =
                                new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                nowPlayingText);
                        }
                        else
                        {
                            message =
                                getString(R.string.error_could_not_get_selected_item);

                            toast = Toast.makeText(this, message, duration);
                            toast.show();
                        }
                    }
                    else
                    {
                        message =
                            getString(R.string.error_no_playlist);

                        toast = Toast.makeText(this, message, duration);
                        toast.show();
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6:
            {
                if(playlist != null)
                {
                    item = playlist.getItem(which);
                    if(item != null)
                    {
                        // Temporarily store track so onPrepareDialog
                        // knows which track
                        pendingInfoItem = item;
                        showDialog(INFO_PROGRESS);
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(pitem);
            }
        }

        return true;
    }

    /**
     * Negative positions are ignored; otherwise the tapped track plays.
     */
    @Override
    public final void onItemClick(int which)
    {
        if(which < 0)
        {
            return;
        }
        playTrack(which);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, with the action as group id and the row position as item
     * id, which onContextItemSelected reads back. Track info appears only when the row has an
     * item, and the ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int which)
    {
        if(playlist != null && playlist.isValidIndex(which))
        {
            AudioItem item = playlist.getItem(which);

            int groupId;
            int resId;

            if(item != null)
            {
                menu.setHeaderTitle(item.title);

                groupId = 6;
                resId = R.string.audio_context_menu_track_info;
                menu.add(groupId, which, 0, resId);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasTelephony())
            {
                groupId = 1;
                resId = R.string.audio_context_menu_ringtone;
                menu.add(groupId, which, 0, resId);
            }

            if(notificationEnabled)
            {
                groupId = 2;
                resId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, which, 0, resId);
            }

            if(alarmEnabled)
            {
                groupId = 3;
                resId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, which, 0, resId);
            }

            if(shareEnabled)
            {
                groupId = 4;
                resId = R.string.audio_context_menu_share;
                menu.add(groupId, which, 0, resId);
            }
        }
    }

    /**
     * Both ringtone results are received but change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.MiviVan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing
            }
            else if("com.MiviVan.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
     * playlist with the saved modes, pass it to the service and redraw; LOADED also saves it again
     * and refreshes the controls. NOT_LOADED falls back to rebuilding from resources, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // synced is judged against the old list before it is replaced: true when the
                // service has no list or holds one equivalent to this screen's.
                boolean synced = false;
                if(audioService != null)
                {
                    Playlist aplaylist = audioService.getPlaylist();
                    if(aplaylist != null)
                    {
                        if(aplaylist.isSameAs(playlist))
                        {
                            synced = true;
                        }
                    }
                    else
                    {
                        synced = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio218357_PlaylistManager.getCurrentPlaylist();
                if(playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if(synced)
                    {
                        // synced is true only when audioService was non-null, so this dereference
                        // is covered.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if(audioService != null && isCurrentPlaylistPlaying()
                       && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if("com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action))
            {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                Audio218357.this.expandPlaylist();
            }
            else if("com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action))
            {
                boolean synced = false;
                if(audioService != null)
                {
                    Playlist aplaylist = audioService.getPlaylist();
                    if(aplaylist != null)
                    {
                        if(aplaylist.isSameAs(playlist))
                        {
                            synced = true;
                        }
                    }
                    else
                    {
                        synced = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio218357_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(synced)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                Audio218357.this.stopRefreshAnimation();
            }
            else if("com.MiviVan.Audio218357.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action))
            {
                // Do nothing
            }
            else if("com.MiviVan.Audio218357.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.MiviVan.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Copies service broadcasts into the controls, but only while the service holds this screen's
     * list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent = isCurrentPlaylistPlaying();
            if(!isCurrent)
            {
                return;
            }

            if("com.MiviVan.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.MiviVan.extra.STATE");
                intent.getIntExtra("com.MiviVan.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch(state)
                {
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if(progressBar == null)
                        {
                            progressBar =
                                (SeekBar)Audio218357.this.findViewById(R.id.seekbar);
                        }
                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped service blanks the title unless it already reads no_track.
                        if(statusText != null
                           && !statusText.equals(getString(R.string.no_track)))
                        {
                            String trackTitle = "";
                            setTrackTitle(trackTitle);
                        }
                        break;
                    }

                    case Playing:
                    {
                        Audio218357.this.updatePlaybackUi();
                        Audio218357.this.updatePlayPauseButtons(true);
                        Audio218357.this.stopTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        Audio218357.this.updatePlayPauseButtons(false);
                        if(blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // Every state change redraws the rows so they follow the new state.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.MiviVan.broadcast.POSITION_CHANGED".equals(action))
            {
                if(progressBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            }
            else if("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");

                // Null or empty text shows no_track. Non-empty text while the service is stopped
                // blanks the title unless it already reads no_track; for example, stopped with the
                // title "Song" and new text "Song 2" gives an empty title.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null
                       && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null
                           && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if("com.MiviVan.broadcast.TRACK_CHANGED".equals(action))
            {
                // Do nothing
            }
            else if("com.MiviVan.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a null message leaves the title unchanged.
                String text = intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                if(text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask
    {
        Audio218357 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if(playlist != null && owner.audioCache != null)
            {
                boolean keepOffline = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a service, pins, downloaded states, queued downloads and play marks are all
                // updated; without one only pins and downloaded states are.
                if(owner.audioService != null)
                {
                    boolean playlistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int queueCount = owner.playlist.size();
                    for(int queueIndex = 0; queueIndex < queueCount && !isCancelled(); queueIndex++)
                    {
                        AudioItem item = owner.playlist.getItem(queueIndex);
                        if(item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean samePlayingItem = item.isSameAs(playingItem);
                        if(owner.audioCache.containsItem(uri))
                        {
                            CacheItem cacheItem = owner.audioCache.getItem(uri);
                            // A pinned entry is unpinned when offline keeping is off or its file
                            // is gone.
                            if(cacheItem.pinned)
                            {
                                if(!(keepOffline && owner.cachedFileExists(cacheItem.fileName)))
                                {
                                    owner.audioCache.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded, unpinned entry is pinned when offline keeping is
                                // on and the file exists, and reset to NONE otherwise; either way
                                // counts as a change.
                                if(keepOffline && owner.cachedFileExists(cacheItem.fileName))
                                {
                                    owner.audioCache.setItemFlag(uri, true);
                                }
                                else
                                {
                                    owner.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // state comes from the entry read at the top of this iteration. Queued
                            // entries start downloading when auto-download is on and the item is
                            // downloadable and not live.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLive())
                                {
                                    owner.audioCache.requestDownload(item.uri);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !samePlayingItem))
                            {
                                // A PLAYING or STREAMING mark on an item that is not the service's
                                // current item for this list becomes STOPPED.
                                owner.audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other service state it is left as is.
                        if(playlistPlaying && samePlayingItem)
                        {
                            CacheItem.CacheState newState;
                            if(owner.audioService.isPlaying())
                            {
                                newState = owner.audioService.isStreaming()
                                           ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if(!owner.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCache.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    int queueCount = owner.playlist.size();
                    // Without a service only pins and downloaded states are reconciled; entries
                    // already consistent are skipped with continue and not counted as changed.
                    for(int queueIndex = 0; queueIndex < queueCount && !isCancelled(); queueIndex++)
                    {
                        AudioItem item = owner.playlist.getItem(queueIndex);
                        if(item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if(owner.audioCache.containsItem(uri))
                        {
                            CacheItem cacheItem = owner.audioCache.getItem(uri);
                            if(cacheItem.pinned)
                            {
                                if(keepOffline && owner.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                owner.audioCache.setItemFlag(uri, false);
                            }
                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if(keepOffline && owner.cachedFileExists(cacheItem.fileName))
                                {
                                    owner.audioCache.setItemFlag(uri, true);
                                }
                                else
                                {
                                    owner.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if(owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCache;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // result is the Boolean from doInBackground; the rows are redrawn only when something
            // changed and the task was not cancelled.
            Boolean changedResult = (Boolean)result;
            if(!isCancelled() && changedResult && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
