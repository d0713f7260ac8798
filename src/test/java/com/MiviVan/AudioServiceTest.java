/*
 * Plays a two-track playlist, a bundled asset and a remote url, through AudioService under
 * Robolectric, where ShadowMediaPlayer answers each data source with a preset duration and plays
 * on the main looper's clock. Tests call onStartCommand directly with the service's own action
 * strings, idle the looper and compare the broadcasts sent, each turned into a short word, as an
 * ordered list. Track ends are reached by idling the looper just past a track's duration.
 */
package com.MiviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String ASSET = "audio/tone1.ogg";
    /**
     * Never fetched: the shadow player is given this url's media info, and in one test an
     * exception for it.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/media/tone2.ogg";
    /**
     * Used as the playlist id and expected as the class the notification opens.
     */
    private static final String SCREEN = "com.MiviVan.Audio395375";
    private static final int ASSET_MS = 1000;
    private static final int REMOTE_MS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException
    {
        // Each openFd gives a new FileDescriptor, so the shadow's data source keys on the offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opens the asset only to learn its offset and length for registration, then closes it.
        AssetFileDescriptor asset = app.getAssets().openFd(ASSET);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), new ShadowMediaPlayer.MediaInfo(ASSET_MS, 0));
        asset.close();
        // The remote url needs no descriptor; its data source is built from the string itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(REMOTE_MS, 0));

        IntentFilter filter = new IntentFilter("com.MiviVan.broadcast.STATE_CHANGED");
        filter.addAction("com.MiviVan.broadcast.POSITION_CHANGED");
        filter.addAction("com.MiviVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.MiviVan.broadcast.TRACK_CHANGED");
        filter.addAction("com.MiviVan.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each broadcast becomes one word, so expected lists read as TRACK_CHANGED, TEXT
                // Tone one, Preparing, Playing; TRACK_CHANGED keeps its name.
                String name = intent.getAction().substring("com.MiviVan.broadcast.".length());
                if (name.equals("STATE_CHANGED"))
                    // valueOf is what the screens do with it.
                    name = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.MiviVan.extra.STATE")).name();
                else if (name.equals("POSITION_CHANGED"))
                    name += " " + intent.getIntExtra("com.MiviVan.extra.SEEK_POSITION", -1);
                else if (name.equals("NOW_PLAYING_TEXT_CHANGED"))
                    name = "TEXT " + intent.getStringExtra("com.MiviVan.extra.NOW_PLAYING_TEXT");
                else if (name.equals("ERROR"))
                    name += " " + intent.getStringExtra("com.MiviVan.extra.ERROR_MESSAGE");
                broadcasts.add(name);
            }
        }, filter);

        playlist = twoTracks();
        // Created but never bound; every command goes through send or the service's own methods.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds a new list on each call, so the load test can tell the loaded playlist apart by
     * identity.
     */
    private static Playlist twoTracks()
    {
        Playlist list = new Playlist(Arrays.asList(
                new AudioItem(ASSET, "Tone one", "", TrackType.ASSET),
                new AudioItem(REMOTE, "Tone two", "", TrackType.REMOTE)));
        list.id = SCREEN;
        list.name = "Audio395375/playlist_29";
        return list;
    }

    /**
     * An index of -1 sends no TRACK_INDEX extra at all, which PLAY treats as the current track.
     */
    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -1)
            intent.putExtra("com.MiviVan.extra.TRACK_INDEX", index);
        // Calls onStartCommand directly with startId 1, in place of startService, then idles to
        // deliver what it sent.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeBroadcasts()
    {
        // Copies before clearing so each assertion sees only what happened since the last take.
        List<String> taken = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void playsPausesResumesSeeksAndAdvances()
    {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // A new track announces itself, then its text, then Preparing and Playing, in that order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT Tone one", "Preparing", "Playing"), takeBroadcasts());
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("Tone one", service.getTrackTitle());
        assertEquals(ASSET_MS, service.getDuration());
        // An asset is not streaming; the REMOTE track is, as checked after NEXT.
        assertFalse(service.isStreaming());

        // Advances the looper clock 300 ms, which the shadow player counts as playing time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), takeBroadcasts());
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 300);

        // The play button sends the current index: the paused track resumes where it was.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), takeBroadcasts());
        // Resuming keeps the position: the same index does not restart the track.
        assertEquals(pausedAt, service.getPosition());

        service.seekTo(100);
        idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 100"), takeBroadcasts());
        assertEquals(100, service.getPosition());

        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT Tone two", "Preparing", "Playing"), takeBroadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        // The duration follows the loaded track: 2000 for REMOTE after 1000 for the asset.
        assertEquals(REMOTE_MS, service.getDuration());
        assertTrue(service.isStreaming());

        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndAdvancesAndStopsAtTheEndWithRepeatOff()
    {
        // Nothing loaded: the screens show 0:00 for -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertFalse(service.hasTrack());
        assertTrue(service.isStopped());

        service.setPlaylist(playlist);
        // OFF makes the end of the last track stop instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        takeBroadcasts();
        // 1010 ms passes the asset's 1000, so its completion moves on to REMOTE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ASSET_MS + 10));
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT Tone two", "Preparing", "Playing"), takeBroadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REMOTE_MS + 10));
        // The end of the last track with repeat OFF gives only Stopped, with no TRACK_CHANGED.
        assertEquals(Arrays.asList("Stopped"), takeBroadcasts());
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // The index stays on the last track though no item is current, so PLAY after the stop
        // restarts that track.
        assertEquals(1, playlist.getCurrentIndex());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());

        // PLAY without an index plays the current track again.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void trackEndFollowsRepeatOneAndAll()
    {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Starts on index 1 so ONE_TRACK and ALL_TRACKS can be told apart at the end of the last
        // track.
        send(service.getPlayAction(), 1);
        takeBroadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REMOTE_MS + 10));
        // ONE_TRACK reloads the same track, with the full TRACK_CHANGED sequence.
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT Tone two", "Preparing", "Playing"), takeBroadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode writes through to the playlist the service holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REMOTE_MS + 10));
        assertTrue(service.isPlaying());
        // ALL_TRACKS wraps from the last track to index 0, the asset.
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
    }

    @Test
    public void stopEndsPlaybackAndTheNotification()
    {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Playing put the service in the foreground with a notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification opens the class named by the playlist id, flagged as coming from the
        // notification.
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        takeBroadcasts();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), takeBroadcasts());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unplayableTrackStopsAndReportsTheError()
    {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // A failed prepare gives Stopped, then ERROR with the message formatted from the track
        // title.
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT Tone two", "Preparing", "Stopped",
                "ERROR " + app.getString(R.string.audio_playback_error, "Tone two")), takeBroadcasts());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadThenPlayLoadsTheSavedPlaylistFirst()
    {
        // The intent the service has to start to get the playlist file read; it targets the
        // manager class by name.
        Intent load = new Intent("com.MiviVan.Audio395375.PlaylistManager.action.LOAD");
        load.setClassName(app, "com.MiviVan.Audio395375_PlaylistManager");
        Intent play = new Intent("com.MiviVan.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.MiviVan.extra.TRACK_INDEX", 1);
        // The play intent names a playlist by id and carries how to load it; setPlaylist is never
        // called in this test.
        play.putExtra("com.MiviVan.extra.PLAYLIST_ID", SCREEN);
        play.putExtra("com.MiviVan.extra.PLAYLIST_MANAGER_PREFIX", "com.MiviVan.Audio395375.PlaylistManager.");
        play.putExtra("com.MiviVan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        idle();
        // Without a playlist the service starts the load intent and waits, still stopped.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // What the manager does once the file is read: the hook, then its broadcast.
        Playlist saved = twoTracks();
        AudioService.onPlaylistLoaded(saved);
        // The action is the manager prefix from the play intent followed by PLAYLIST_LOADED.
        Intent loaded = new Intent("com.MiviVan.Audio395375.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        idle();
        // The service takes the exact loaded object and plays the index the first intent asked
        // for.
        assertSame(saved, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, saved.getCurrentIndex());
    }
}
