/*
 * Starts each track-info task as a screen does, waits for its background work, runs its
 * main-thread delivery and checks what reached the listener. The stream task is pointed at a local
 * HTTP server, and its status page is parsed into listener counts and a title. When the page or
 * the server is missing, the task gives an error code followed by the shared empty result. The tag
 * tasks read tags that the test registers with Robolectric's metadata retriever, for an asset
 * descriptor and for URLs, including one whose read fails.
 */
package com.MiviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks as the screens start them: the stream status page over HTTP, the tags of a
 * bundled clip and of a file by URL.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /**
     * Records the stream task's calls in order.
     */
    private static class StreamListener implements StreamInfoTask2.AudioLoadListener
    {
        /**
         * Filled in call order; each error is held as a "url code" string, so a test compares url
         * and code in one assert.
         */
        final List<String> errors = new ArrayList<>();
        final List<StreamMetadata> loaded = new ArrayList<>();

        @Override
        public void onLoaded(StreamMetadata metadata)
        {
            loaded.add(metadata);
        }

        @Override
        public void onError(String url, int code)
        {
            // An error must come before the result the screen shows.
            assertEquals(0, loaded.size());
            errors.add(url + " " + code);
        }
    }

    /**
     * Set by tests that serve a page and null when none is running, so tearDown closes a server at
     * most once.
     */
    private LocalHttp http;

    @After
    public void tearDown()
    {
        if (http != null)
            http.close();
    }

    /**
     * Runs the task's background part to its end, then its main-thread part.
     */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception
    {
        // Waits up to 20 seconds for the background result and throws if it fails or times out;
        // only then is the main looper idled, so the listener call posted there runs.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamListener fetchStatus(String streamUrl) throws Exception
    {
        StreamListener listener = new StreamListener();
        StreamInfoTask2 task = new StreamInfoTask2(listener);
        task.execute(streamUrl);
        finish(task);
        // Every outcome, errors included, must end in exactly one onLoaded, which is why callers
        // can read loaded.get(0).
        assertEquals(1, listener.loaded.size());
        return listener;
    }

    @Test
    public void streamStatusPageIsParsed() throws Exception
    {
        // The body is comma-separated: 12 current, 1 online, 40 peak, 500 max and 9 unique
        // listeners, bitrate 128, then the title, which keeps its own commas and has &amp;
        // decoded.
        String page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Band &amp; Friends - Song, Part 2</body></html>";
        // Only /7.html is served while the task gets the stream URL, so the parse succeeds only if
        // the task reads the status page at that path on the stream's server.
        http = new LocalHttp().serve("/7.html", "text/html", page.getBytes(StandardCharsets.UTF_8));

        StreamListener listener = fetchStatus(http.url("/stream"));

        StreamMetadata metadata = listener.loaded.get(0);
        assertEquals(0, listener.errors.size());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band & Friends - Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void pageWithoutStatusOrNoServerReportsTheStreamUrl() throws Exception
    {
        http = new LocalHttp().serve("/7.html", "text/html",
                "<html><body>Server is busy</body></html>".getBytes(StandardCharsets.UTF_8));
        String stream = http.url("/stream");
        StreamListener listener = fetchStatus(stream);
        // A page without a status line gives code -3, and the error names the stream URL rather
        // than the page.
        assertEquals(List.of(stream + " -3"), listener.errors);
        // The same shared empty instance still reaches onLoaded after the error.
        assertSame(StreamMetadata.empty(), listener.loaded.get(0));

        // Nothing listens on the port once the server is closed.
        http.close();
        // Cleared so tearDown doesn't close it a second time.
        http = null;
        listener = fetchStatus(stream);
        // A refused connection gives -1 instead.
        assertEquals(List.of(stream + " -1"), listener.errors);
        assertSame(StreamMetadata.empty(), listener.loaded.get(0));
    }

    @Test
    public void tagTasksReadTheClipsTags() throws Exception
    {
        final List<TrackInfo> results = new ArrayList<>();
        // Results from all three tasks land in one list; each finish call waits for its task, so
        // the order is the order they run.
        TrackInfoListener listener = results::add;

        // The asset route: the screen opens the clip from the assets and hands over the descriptor.
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone1.ogg");
        // The shadow looks metadata up by data source, so the key must be built from the same
        // descriptor, offset and length that the task hands to the retriever.
        DataSource asset = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "MiviVan Test Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AssetInfoTask assetTask = new AssetInfoTask(listener);
        assetTask.execute(descriptor);
        finish(assetTask);

        // The URI route: a remote file by its URL; a missing tag reads as empty.
        String url = "http://127.0.0.1:" + LocalHttp.MEDIA_PORT + "/media/tone2.ogg";
        // A URL source is keyed by the string alone, so it must match the URL given to the task.
        DataSource remote = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "MiviVan Test Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
        StreamInfoTask uriTask = new StreamInfoTask(listener);
        uriTask.execute(url);
        finish(uriTask);

        // Data the retriever can't read gives null, and the screen shows the item alone.
        String broken = "http://127.0.0.1:" + LocalHttp.MEDIA_PORT + "/media/broken.ogg";
        // Makes the retriever throw when this source is set.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("not audio"));
        StreamInfoTask brokenTask = new StreamInfoTask(listener);
        brokenTask.execute(broken);
        finish(brokenTask);

        assertEquals(3, results.size());
        TrackInfo clip = results.get(0);
        // The four fields are joined with bars, so one assert checks them all.
        assertEquals("Low Tone|MiviVan Test Band|Test Tones|2024",
                clip.title + "|" + clip.artist + "|" + clip.album + "|" + clip.year);
        TrackInfo file = results.get(1);
        // The missing title and album come out as empty strings, not null, which would join as
        // "null".
        assertEquals("|MiviVan Test Band||Various",
                file.title + "|" + file.artist + "|" + file.album + "|" + file.albumArtist);
        // The failed read delivers null rather than an empty TrackInfo.
        assertNull(results.get(2));
    }
}
