/*
 * Runs each user job of the app once for every screen class in SCREENS, opening the screen from
 * the home list as a user would and checking playback, menus, dialogs, sharing, downloads and
 * ringtone setting through the real activities and services. setUp registers media durations and
 * tags with Robolectric's player shadows, starts a local HTTP server and creates one AudioService
 * and one AudioCacheService whose binders answer the screens' binds. Helpers such as open(),
 * click() and choose() act on the screen and then call run(), which idles the main looper and
 * feeds every started service Intent to its service until nothing more is started. The services
 * outlive a close() and a later open() within one test, so state kept in them carries across a
 * restart.
 */
package com.MiviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's jobs, each started from the home screen as a user would, through the real
 * classes as the app joins them, over every screen in the build. AudioService and
 * AudioCacheService are created here and handed to the screen's binds; the Intents the app starts
 * are delivered by run(). The track arrays' server (LocalHttp.MEDIA_PORT) serves the remote file,
 * the stream's status page and the list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenJobsTest.ManagedDialogs.class)
public class ScreenJobsTest
{
    /**
     * The screens in the build. A later screen joins every job test by its class here.
     */
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            Audio216830.class,
            Audio217787.class,
            Audio217801.class,
            Audio217858.class,
            Audio218113.class,
            Audio218116.class,
            Audio218118.class,
            Audio218120.class,
            Audio218341.class,
            Audio218346.class,
            Audio218347.class,
            Audio218351.class,
            Audio218352.class,
            Audio218354.class,
            Audio218357.class,
            Audio218359.class,
            Audio391171.class,
            Audio391184.class,
            Audio391186.class,
            Audio391188.class,
            Audio391189.class,
            Audio391191.class,
            Audio391192.class,
            Audio391193.class,
            Audio391194.class,
            Audio394740.class,
            Audio395375.class,
            Audio395489.class);

    /**
     * The "{0}" pattern puts each screen's simple name into the test names, so a failure shows
     * which screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each parameter row is the simple name and the class, in the order the constructor takes
        // them; the name later prefixes resource names, cache files and server paths.
        List<Object[]> screens = new ArrayList<>();
        for (Class<? extends Activity> screen : SCREENS)
            screens.add(new Object[] {screen.getSimpleName(), screen});
        return screens;
    }

    /**
     * Robolectric's Activity shadow keeps managed dialogs its own way: prepared only when made,
     * left showing by removeDialog and not saved across a rotation. The screens rely on the
     * platform's way, so these calls run the platform's code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @ForType(Activity.class)
        interface Platform
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        /**
         * The activity being shadowed; reflector needs it as the receiver of the direct calls.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            // Runs the platform's showDialog on the real activity, so the dialog is created,
            // prepared and saved with the activity's state as the platform does it.
            return reflector(Platform.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id)
        {
            reflector(Platform.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            reflector(Platform.class, activity).removeDialog(id);
        }
    }

    /**
     * Duration given to every track the player shadow knows, in milliseconds: 125000 ms is 2
     * minutes 5 seconds, shown as "2:05".
     */
    private static final int TRACK_MS = 125000;
    /**
     * The live stream's URI; the player shadow knows it by this string with TRACK_MS as its
     * length.
     */
    private static final String STREAM = "http://127.0.0.1:" + LocalHttp.MEDIA_PORT + "/stream";
    /**
     * The single entry of every served list; a list row of the playlist expands to this URL.
     */
    private static final String LISTED = "http://127.0.0.1:" + LocalHttp.MEDIA_PORT + "/media/listed.ogg";

    /**
     * The screen's simple name; it picks the screen's string and array resources, its cache file
     * and its paths on the local server.
     */
    final String name;
    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final because a test replaces the server with a new one on the same port; tearDown
     * closes whichever is current.
     */
    private LocalHttp http;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    AudioService audio;
    private AudioCacheService cache;
    /**
     * Null once close() has run, so tearDown only takes down a screen that is still open.
     */
    private ActivityController<? extends Activity> controller;
    Activity screen;

    public ScreenJobsTest(String name, Class<? extends Activity> screenClass)
    {
        this.name = name;
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception
    {
        // Storage is mounted at the start of each test because one test unmounts it and the
        // ringtone jobs check the state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The info tasks and the file deleter do their background part at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Gives MediaStore's authority a provider, so writing a track into the media store has
        // somewhere to go.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // Both cache files are registered before the services are created in this method.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(name + "_cache.dat", null);

        // Each openFd gives a new FileDescriptor, so the shadow's data source keys on the offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each bundled tone gets TRACK_MS as its length and an artist tag, so the player can
        // prepare it and the info dialog has a tag to show.
        for (String asset : new String[] {"audio/tone1.ogg", "audio/tone2.ogg"})
        {
            AssetFileDescriptor fd = app.getAssets().openFd(asset);
            // Through the transform set above this source is named "asset@" plus the offset, the
            // same name the app's own openFd will produce for that asset.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            // The tag that the track info dialog shows for a clip.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "MiviVan Test Band");
            // Closing is safe for the shadows because the registered key rests on the offset, not
            // on this descriptor.
            fd.close();
        }
        // The remote file, the stream and the listed entry each get the same length, so preparing
        // any of them succeeds in the player shadow.
        for (String uri : new String[] {media(), STREAM, LISTED})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));

        // One server answers three paths: the screen's remote track, the stream's status page at
        // /7.html and, through serveList, the screen's list.
        http = new LocalHttp(LocalHttp.MEDIA_PORT)
                .serve("/media/" + name + ".ogg", "audio/ogg", "OggS a remote track".getBytes(StandardCharsets.US_ASCII))
                .serve("/7.html", "text/html", "<html><body>3,1,9,100,5,128,Song on air</body></html>"
                        .getBytes(StandardCharsets.UTF_8));
        serveList("Listed track");

        // The services are created once per test and reused by every screen opened in it, which
        // lets a restart test find the previous playback state.
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // Robolectric answers a bind by its Intent: the cache service's own, else AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        // Bound by its own Intent, so a bind to AudioCacheService gets the cache's binder while
        // any other bind falls back to AudioService's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    @After
    public void tearDown()
    {
        // Receivers stay in the process-wide LocalBroadcastManager until the screen stops and the
        // services end.
        if (controller != null)
            controller.pause().stop().destroy();
        // The services end after the screen, so its unbinding runs against living services.
        audioController.destroy();
        cacheController.destroy();
        http.close();
    }

    private String media()
    {
        // URL of the screen's remote track; it matches the path served in setUp and is the text a
        // share ends with and the key of the cached copy.
        return "http://127.0.0.1:" + LocalHttp.MEDIA_PORT + "/media/" + name + ".ogg";
    }

    private void serveList(String title)
    {
        // An m3u with one entry of unknown length (-1) titled as given and pointing at LISTED;
        // calling it again with another title changes what a refresh finds.
        http.serve("/lists/" + name + ".m3u", "audio/x-mpegurl",
                ("#EXTM3U\n#EXTINF:-1," + title + "\n" + LISTED + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The home screen, the screen's row clicked, the screen built from the Intent that click
     * started; then the app runs until it starts nothing more.
     */
    void open() throws Exception
    {
        // setup() takes the home screen through create, start and resume, so its list is filled
        // before it is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The label comes from the manifest entry of the screen class, the same text the home list
        // shows for it.
        CharSequence label = app.getPackageManager().getActivityInfo(new ComponentName(app, screenClass), 0)
                .loadLabel(app.getPackageManager());
        // Every row whose item equals the label is clicked; if none does, no Intent is started and
        // the check below fails on a null Intent.
        for (int i = 0; i < list.getCount(); i++)
        {
            if (label.equals(list.getItemAtPosition(i)))
                shadowOf(list).performItemClick(i);
        }
        // The Intent the click started; the screen is built from it so it sees the same action and
        // extras the app sent.
        Intent started = shadowOf(home).getNextStartedActivity();
        // Leaves the home shadow with no pending starts after the one taken.
        shadowOf(home).clearNextStartedActivities();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        // setup() brings the screen to resumed; run() then delivers the service starts and binds
        // that made.
        controller = Robolectric.buildActivity(screenClass, started).setup();
        screen = controller.get();
        run();
    }

    private void close()
    {
        // The screen is destroyed before run(), so work it posts while stopping is delivered now
        // rather than into the next open().
        controller.pause().stop().destroy();
        controller = null;
        run();
    }

    /**
     * Delivers the posted work and hands every started Intent to its service: the bound ones to
     * their instance, each IntentService to a new one.
     */
    @SuppressWarnings("unchecked")
    void run()
    {
        // Idling first lets the posted work that starts services happen before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Started services are taken one at a time; handling one can start others, which this loop
        // also takes.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String service = intent.getComponent().getClassName();
            boolean isAudio = service.equals(AudioService.class.getName());
            boolean isCache = service.equals(AudioCacheService.class.getName());
            // Robolectric lists each bind as a start too. AudioService ignores its bind Intent's
            // action; a bound service's Intent without one can only be a bind.
            if ((isAudio || isCache) && intent.getAction() == null)
                continue;
            // Bound services get each Intent on their one instance with flags 0 and start id 1, so
            // their state persists between Intents.
            if (isAudio)
                audio.onStartCommand(intent, 0, 1);
            else if (isCache)
                cache.onStartCommand(intent, 0, 1);
            else
            {
                try
                {
                    // Any other service is treated as an IntentService: a fresh instance handles
                    // the one Intent and is destroyed, as the platform does after onHandleIntent.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(service), intent)
                            .create().handleIntent().destroy();
                }
                catch (ClassNotFoundException e)
                {
                    // A started service whose class cannot be loaded fails the test.
                    throw new AssertionError(e);
                }
            }
            // Idles again so main-thread work posted by the service runs before the next Intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    PlaylistAdapter adapter()
    {
        // Looked up on each call because a recreate or reopen replaces the screen and its
        // RecyclerView.
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int row(TrackType type)
    {
        // Returns the first row of that type: with rows STREAM, ASSET, ASSET, row(ASSET) is 1. No
        // such row fails the test.
        for (int i = 0; i < adapter().getItemCount(); i++)
        {
            if (adapter().getItem(i).type == type)
                return i;
        }
        throw new AssertionError("no " + type + " row");
    }

    private View rowView(int position)
    {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and idling lay the row out, so findViewHolderForAdapterPosition finds a bound
        // holder for positions off screen.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void clickRow(int position)
    {
        rowView(position).performClick();
        run();
    }

    /**
     * Whether the current time is hidden at some moment of the next second.
     */
    private boolean timeBlinks()
    {
        boolean hidden = false;
        // Four steps of 250 ms cover one second; a single hidden sample is enough to count as a
        // blink.
        for (int i = 0; i < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    private void click(int viewId)
    {
        screen.findViewById(viewId).performClick();
        run();
    }

    private void clickMenu(int itemId)
    {
        // The shadow hands the id to the screen as an options menu selection; run() then handles
        // the Intents that selection starts.
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /**
     * The options menu as the screen builds it for the toolbar.
     */
    private Menu optionsMenu()
    {
        // A PopupMenu with no anchor is used only for its empty Menu, which the screen fills as it
        // would the toolbar.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        // Prepare runs after create so checked states and visibility are set as the screen shows
        // them.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The entry titled titleRes of the row's context menu as a long press builds it, or null.
     */
    private MenuItem contextMenuItem(int position, int titleRes)
    {
        // Filled by the row view's own context menu creation, as a long press would do it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(position).createContextMenu(menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // Titles are compared as text with the resource string; if several match, the last one
            // is returned.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes)))
                found = menu.getItem(i);
        }
        return found;
    }

    /**
     * The row's context menu as a long press builds it; the entry titled titleRes is chosen.
     */
    private void choose(int position, int titleRes)
    {
        MenuItem chosen = contextMenuItem(position, titleRes);
        // The entry must exist and the screen must report it handled; then run() delivers what it
        // started.
        assertNotNull(screen.getString(titleRes) + " in the context menu", chosen);
        assertTrue(screen.onContextItemSelected(chosen));
        run();
    }

    /**
     * The row actions the screen handles but puts in no menu (download, delete) come by their group.
     */
    private void rowAction(int group, int position)
    {
        // The item id carries the row position and the group selects the action; no run() follows,
        // so the caller can check state before the started work is delivered.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void pressOk()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    private String dialogText(int id)
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void allowWriteSettings(boolean allowed)
    {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings app op for this uid and package; MODE_ALLOWED
        // grants it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String[] array(String suffix)
    {
        // Looks up the array resource named by the screen name plus the suffix, such as name +
        // "_track_titles".
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array",
                app.getPackageName()));
    }

    @Test
    public void opensFromHomeAndGoesBackUp() throws Exception
    {
        open();
        // The screen's title must match its own name + "_activity_title" string.
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), screen.getTitle().toString());
        // The up button arrives as android.R.id.home; the screen must start the home screen and
        // finish.
        clickMenu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsItsPlaylistWithTheListEntryExpanded() throws Exception
    {
        open();
        List<String> expected = new ArrayList<>();
        // The title and type arrays run side by side, one pair per playlist entry.
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        for (int i = 0; i < titles.length; i++)
            expected.add(TrackType.fromCode(types[i]).isList() ? "Listed track" : titles[i]);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++)
            rows.add(adapter().getItem(i).title);
        assertEquals(expected, rows);
    }

    @Test
    public void playsPausesResumesSkipsAndStops() throws Exception
    {
        open();
        // The first bundled-asset row; the skip checks below expect the row after it to be the
        // next track.
        int first = row(TrackType.ASSET);
        clickRow(first);
        assertTrue(audio.isPlaying());
        assertEquals(adapter().getItem(first).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time must be hidden at least once within a second; while
        // playing it must stay visible throughout.
        assertTrue("a paused track's time blinks", timeBlinks());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertFalse("a playing track's time stays", timeBlinks());

        click(R.id.next);
        assertEquals(adapter().getItem(first + 1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(adapter().getItem(first).title, text(R.id.track_title));

        clickMenu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void seekBarSeeksAndShowsTheTimes() throws Exception
    {
        open();
        clickRow(row(TrackType.ASSET));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length, 125000, shown as "2:05".
        assertEquals(TRACK_MS, bar.getMax());
        assertEquals("2:05", text(R.id.time_total));
        // A user's drag, as the bar reports it.
        bar.setProgress(65000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        run();
        // Seeking to 65000 ms puts the player at 65 s, shown as "1:05".
        assertEquals(65000, audio.getPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    // 5, and the modes are kept across a restart
    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() throws Exception
    {
        open();
        clickMenu(R.id.shuffle_mode_on);
        clickMenu(R.id.repeat_mode_all);
        // close() and open() keep the same services and application, so the modes must come back
        // from what the app saved.
        close();

        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        clickRow(row(TrackType.ASSET));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusPageAndTheClipsItem() throws Exception
    {
        open();
        int stream = row(TrackType.STREAM);
        choose(stream, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog builds its lines with the platform line separator, so the expected text does
        // too.
        String separator = System.getProperty("line.separator");
        // The stream row's title, a blank line, then the song text from the end of the served
        // status page.
        assertEquals(adapter().getItem(stream).title + separator + separator + "Song on air", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + separator
                + app.getString(R.string.metadata_current_listeners, 3, 5)));
        pressOk();

        // The clip's tags go in the dialog beside the item's title and description.
        int clip = row(TrackType.ASSET);
        choose(clip, R.string.audio_context_menu_track_info);
        assertEquals(adapter().getItem(clip).title, dialogText(R.id.title_text));
        assertEquals("MiviVan Test Band", dialogText(R.id.artist_text));
        assertEquals(adapter().getItem(clip).description, dialogText(R.id.description_text));
    }

    // 7; a screen whose settings leave share out offers it nowhere
    @Test
    public void sharesThePlayingTrackWithItsUrl() throws Exception
    {
        open();
        int remote = row(TrackType.REMOTE);
        clickRow(remote);
        // When the options menu has no share entry, the row's context menu must lack it too and
        // the test ends there.
        if (optionsMenu().findItem(R.id.share) == null)
        {
            assertNull(contextMenuItem(remote, R.string.audio_context_menu_share));
            return;
        }
        clickMenu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, adapter().getItem(remote).title) + " " + media(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsANotificationSoundAfterAskingForBothPermissions() throws Exception
    {
        // Write settings starts denied, so choosing the sound must first ask for that grant.
        allowWriteSettings(false);
        open();
        choose(row(TrackType.ASSET), R.string.audio_context_menu_notification_sound);
        // First the system-settings grant: the screen explains, then opens the settings page.
        pressOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // The settings page's result comes back with the grant now allowed, which moves the screen
        // on to the storage request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is passed to the screen as the permission dialog would, then run() lets
        // the sound be set.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsATrackPlaysItFromTheCacheAndDeletesIt() throws Exception
    {
        open();
        // Where the cache service keeps its copy of the screen's remote track.
        File file = new File(cache.getFilePath(media()));
        // The player shadow needs a length for the cached file too, or playing from the cache
        // could not prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        int remote = row(TrackType.REMOTE);
        rowAction(11, remote);
        // The download shows its progress in the cache service's notification until it ends.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        // Delivers the download's work; after it the foreground notification must be gone and the
        // file present.
        run();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(file.exists());
        // The downloaded row plays from the local file, not as a stream.
        assertTrue(audio.isPlaying());
        assertEquals(remote, audio.getPlaylist().getCurrentIndex());
        assertFalse(audio.isStreaming());

        // A second row action on the same row; after run() the cached file must be gone.
        rowAction(19, remote);
        run();
        assertFalse(file.exists());
    }

    @Test
    public void managerLoadsTheSavedPlaylistAndRefreshExpandsItAgain() throws Exception
    {
        open();
        close();
        // The list on the server changes; the saved playlist is still fresh.
        http.close();
        http = new LocalHttp(LocalHttp.MEDIA_PORT);
        serveList("Relisted track");

        open();
        // The last row is the list's expanded entry, loaded from the saved playlist without
        // fetching the list again.
        assertEquals("Listed track", adapter().getItem(adapter().getItemCount() - 1).title);
        clickMenu(R.id.refresh);
        assertEquals("Relisted track", adapter().getItem(adapter().getItemCount() - 1).title);
    }

    @Test
    public void keepsTrackPlayerAndInfoDialogAcrossRotationAndRestart() throws Exception
    {
        open();
        // The row after the first asset row, so the check shows the current track is kept, not
        // reset to the first one.
        int second = row(TrackType.ASSET) + 1;
        clickRow(second);
        int clip = row(TrackType.ASSET);
        choose(clip, R.string.audio_context_menu_track_info);

        // recreate() yields a new activity, so screen is reassigned; the dialog must belong to the
        // new one through the platform's managed-dialog saving.
        screen = controller.recreate().get();
        run();
        assertEquals(adapter().getItem(second).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(adapter().getItem(clip).title, dialogText(R.id.title_text));

        close();
        open();
        // After a full close and open the service still holds the same current row, and the screen
        // shows it playing.
        assertTrue(audio.getPlaylist().isCurrentIndex(second));
        assertEquals(adapter().getItem(second).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void noSoundIsSetFromALiveStreamOrWithoutExternalStorage() throws Exception
    {
        // Both permissions are given up front, so only the stream check and the storage check can
        // stop the sound being set.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        String sound = app.getString(R.string.alarm_sound);
        choose(row(TrackType.STREAM), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, sound), ShadowToast.getTextOfLatestToast());

        // With storage unmounted even a bundled track is refused, and no alarm sound is stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(row(TrackType.ASSET), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, sound), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
