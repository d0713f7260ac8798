/*
 * Tests the playlist manager service by building the same intents the screen sends and running
 * each one on a fresh Robolectric IntentService. Every local broadcast the manager sends is
 * recorded as a short text line. The tests check those lines, the status the manager stores and
 * the playlist left in the manager's static current-playlist field. setUp clears that field so
 * that no test sees another test's playlist. Saving and expanding read that field as their input,
 * while loading and expanding replace it.
 */
package com.MiviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist-manager job through Audio395375_PlaylistManager, driven by the intents
 * Audio395375 starts it with (savePlaylist, loadPlaylist, expandPlaylist, createLoadIntent).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts share this prefix. The receiver strips PREFIX + "broadcast." to get
     * the short name it records.
     */
    private static final String PREFIX = "com.MiviVan.Audio395375.PlaylistManager.";
    /**
     * Extras use a different prefix from the actions. Both the intents built here and the
     * receiver's lookups depend on it.
     */
    private static final String EXTRA = "com.MiviVan.PlaylistManager.extra.";
    private static final String FILE = "Audio395375_playlist.json";
    private static final String KEY = "Audio395375/playlist_29";
    private static final String OWNER = "com.MiviVan.Audio395375";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the broadcast's short name followed by its status, file name and playlist id,
     * in that order and only where present. For example: "PLAYLIST_NOT_LOADED STALE
     * Audio395375_playlist.json".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        Audio395375_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent's categories must all appear in the filter, so broadcasts that carry the
        // default category match only because it is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The prefix is cut off by length, so every action registered above yields just
                // its short name.
                String text = intent.getAction().substring((PREFIX + "broadcast.").length());
                for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"})
                {
                    if (intent.hasExtra(EXTRA + extra))
                        text += " " + intent.getStringExtra(EXTRA + extra);
                }
                broadcasts.add(text);
            }
        }, filter);
    }

    @Test
    public void savedPlaylistLoadsBackFresh()
    {
        Playlist saved = savePlaylist();
        assertEquals(Arrays.asList("PLAYLIST_SAVED " + FILE), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio395375_PlaylistManager.readStatus(app));

        broadcasts.clear();
        Audio395375_PlaylistManager.setCurrentPlaylist(null);
        // A max age of one day accepts the file that was written moments before.
        run(loadIntent(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + FILE + " " + OWNER), broadcasts);
        assertEquals(PlaylistStatus.FRESH, Audio395375_PlaylistManager.readStatus(app));
        Playlist loaded = Audio395375_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object from the file instead of reusing the saved instance.
        // describe compares every kept field, including the item fields set after building.
        assertNotSame(saved, loaded);
        assertEquals(describe(saved), describe(loaded));
    }

    @Test
    public void loadRefusesStaleAndMissingFilesUnlessTheAgeCheckIsOff() throws InterruptedException
    {
        savePlaylist();
        Audio395375_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        // The 5 ms sleep makes the file at least that old, so a 1 ms max age marks it STALE and
        // leaves the current playlist null.
        Thread.sleep(5);
        run(loadIntent(1L));
        assertEquals(PlaylistStatus.STALE, Audio395375_PlaylistManager.readStatus(app));
        assertNull(Audio395375_PlaylistManager.getCurrentPlaylist());

        // The load intent the screen hands AudioService sends a max age of 0: any age will do.
        run(Audio395375_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio395375_PlaylistManager.readStatus(app));

        app.deleteFile(FILE);
        run(loadIntent(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio395375_PlaylistManager.readStatus(app));
        // The status extra appears only on the refusals. The successful load instead carries the
        // playlist id, which is the owner.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE " + FILE, "PLAYLIST_LOADED " + FILE + " " + OWNER,
                "PLAYLIST_NOT_LOADED NOT_FOUND " + FILE), broadcasts);
    }

    @Test
    public void expandReplacesTheListEntryByItsTracksAndSaves() throws Exception
    {
        // The list has one absolute entry and one relative entry, "second.ogg". The relative entry
        // resolves against the list's own URL, so it becomes /lists/second.ogg, as the expected
        // tracks show.
        String m3u = "#EXTM3U\n#EXTINF:3,First\nhttp://127.0.0.1:8765/media/first.ogg\n\n#EXTINF:-1,Second\nsecond.ogg\n";
        Playlist template = stageTemplate();
        // The track arrays name MEDIA_PORT, so this server must bind exactly that port.
        try (LocalHttp http = new LocalHttp(LocalHttp.MEDIA_PORT))
        {
            http.serve("/lists/Audio395375.m3u", "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
            run(expandIntent());
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + OWNER, "PLAYLIST_SAVED " + FILE), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio395375_PlaylistManager.readStatus(app));
        Playlist expanded = Audio395375_PlaylistManager.getCurrentPlaylist();
        // isSameAs holds between the expanded playlist and the staged template. The tracks,
        // however, come from the resource arrays named in the intent.
        assertTrue(expanded.isSameAs(template));
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++)
            tracks.add(expanded.getItem(i).title + " " + expanded.getItem(i).type + " " + expanded.getUri(i));
        // The list entry from the arrays is replaced in place by the tracks it names. It is the
        // last entry here, so those tracks close the playlist.
        assertEquals(Arrays.asList("Tone 1 ASSET audio/tone1.ogg", "Tone 2 ASSET audio/tone2.ogg",
                "Remote track REMOTE http://127.0.0.1:8765/media/Audio395375.ogg",
                "Live stream STREAM http://127.0.0.1:8765/stream",
                "First REMOTE http://127.0.0.1:8765/media/first.ogg",
                "Second REMOTE http://127.0.0.1:8765/lists/second.ogg"), tracks);
    }

    @Test
    public void listsThatCantBeReadFailTheExpansionAndFeedsGiveTheirEnclosures() throws Exception
    {
        stageTemplate();
        try (LocalHttp http = new LocalHttp(LocalHttp.MEDIA_PORT))
        {
            // Nothing served: the list answers 404.
            run(expandIntent());
        }
        // A 404 for the list gives a single ERROR broadcast with status ERROR_EXPANDING and no
        // PLAYLIST_SAVED, even though saving was requested.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING " + OWNER), broadcasts);

        String rss = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Feed</title>"
                + "<item><title>One</title><itunes:title>Other</itunes:title>"
                + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        // Port 0 is enough here because the feed's URL is handed over directly rather than read
        // from the arrays.
        try (LocalHttp http = new LocalHttp())
        {
            http.serve("/feed", "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8));
            Playlist playlist = new Playlist.PlaylistBuilder(OWNER, KEY)
                    .addTracks(new String[] {http.url("/feed")}, new String[] {"Feed"}, new String[] {"A feed"},
                            new String[] {"feed"})
                    .build();
            // The feed has three items, but the middle one has no enclosure and yields no track,
            // so two remain.
            assertEquals(2, playlist.size());
            // The track title comes from the item's plain title, not the other title element. The
            // description comes from the array given to addTracks, not from the feed.
            assertEquals("One http://127.0.0.1/one.mp3 A feed", playlist.getItem(0).title + " "
                    + playlist.getUri(0) + " " + playlist.getItem(0).description);
            // Enclosure tracks are typed REMOTE even though the array's type code was "feed".
            assertEquals("Two REMOTE", playlist.getItem(1).title + " " + playlist.getItem(1).type);
        }
    }

    /**
     * The screen's savePlaylist: the playlist goes through the manager's static field.
     */
    private Playlist savePlaylist()
    {
        // Two tracks with the type codes "asset" and "remote". The arrays are parallel, one
        // element per track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(OWNER, KEY).addTracks(
                new String[] {"audio/tone1.ogg", "http://127.0.0.1:8765/media/Audio395375.ogg"},
                new String[] {"Tone 1", "Remote track"}, new String[] {"Bundled tone", "A file"},
                new String[] {"asset", "remote"});
        // Non-default author, options, modes, origin, current index and item fields make describe
        // compare more than default values.
        builder.author = "Someone";
        builder.options = "loop";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).album = "Album";
        playlist.getItem(0).year = "2001";
        Audio395375_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager takes the playlist from its static field, so it must be set before this
        // intent runs. The result is a PLAYLIST_SAVED broadcast carrying FILENAME.
        Intent intent = new Intent(PREFIX + "action.SAVE", null, app, Audio395375_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        run(intent);
        return playlist;
    }

    private Intent loadIntent(long maxAgeMillis)
    {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio395375_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // The maximum age in milliseconds. createLoadIntent sends 0, which the second test shows
        // accepts a file of any age.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * The screen's expandPlaylist stages an empty playlist with its key, owner and modes first.
     */
    private Playlist stageTemplate()
    {
        // The key, origin, modes and id are set as fields on the builder rather than passed as
        // arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = KEY;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = OWNER;
        Playlist template = builder.build();
        Audio395375_PlaylistManager.setCurrentPlaylist(template);
        return template;
    }

    private Intent expandIntent()
    {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio395375_PlaylistManager.class);
        // Resource ids of the track arrays are passed, and the manager reads the arrays from
        // resources itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio395375_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio395375_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio395375_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio395375_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag set, a successful expansion is followed by a PLAYLIST_SAVED broadcast and
        // the status SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * What startService does with the intent: the IntentService handles it on its worker; the
     * local broadcasts are then delivered on the main looper.
     */
    private void run(Intent intent)
    {
        // Each call uses a new service instance that is created, handed the intent and destroyed,
        // so no instance state carries over between runs.
        Robolectric.buildIntentService(Audio395375_PlaylistManager.class, intent).create().handleIntent().destroy();
        // Local broadcasts are posted to the main looper, so without this idle the recorded list
        // would still be empty when asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describe(Playlist playlist)
    {
        // Fields are joined with "|" and each item's fields with ",". A null field prints as
        // "null", so two nulls compare equal.
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.folder + "|"
                + playlist.origin + "|" + playlist.shuffleMode + "|" + playlist.repeatMode + "|"
                + playlist.getCurrentIndex() + "|" + playlist.author + "|" + playlist.options);
        for (int i = 0; i < playlist.size(); i++)
        {
            AudioItem item = playlist.getItem(i);
            text.append("|").append(item.uri).append(",").append(item.title).append(",").append(item.description)
                    .append(",").append(item.type).append(",").append(item.album).append(",").append(item.artist)
                    .append(",").append(item.year);
        }
        return text.toString();
    }
}
