/*
 * Holds a track list, a play-order permutation and a current index; next and previous walk the
 * order array and map positions back to list indexes. shuffle() rebuilds that order.
 * PlaylistBuilder turns resource arrays into a Playlist and expands M3U and RSS entries over HTTP.
 * PlaylistLoader writes a Playlist to a JSON file in app storage and reads it back.
 * PlaylistMetadata supplies many String fields that the builder copies and the loader saves by
 * reflection, so a new public String field there travels through both with no other change.
 */
package com.MiviVan;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index. Rows show the tracks in list order; next and
 * previous follow the play order, which shuffle() rearranges when shuffleMode is SHUFFLE.
 * The activity and AudioService share one instance, so the index and playbackState the service
 * updates are what the list shows.
 */
public class Playlist extends PlaylistMetadata
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * OFF stops at either end. ONE_TRACK holds only on COMPLETED advances. ALL_TRACKS wraps both
     * advance and previous.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a user's next; COMPLETED is the end of a track, which repeats it in ONE_TRACK.
     */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /**
     * Origin, shuffle and repeat modes are saved by constant name and read back with valueOf. A
     * file naming a constant that doesn't exist makes read() throw an IOException.
     */
    public enum PlaylistOrigin
    {
        AUTOMATIC
    }

    /**
     * The class name of the screen that owns this playlist; it travels as PLAYLIST_ID.
     */
    public String id;
    /**
     * The playlist's own key, such as "Audio395375/playlist_29".
     */
    public String name;
    /**
     * Asset paths are relative to this folder; null or empty means the asset root.
     */
    public String folder;
    public PlaylistOrigin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only stored here; no method of this class reads or changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A private copy of the list passed in, so later changes to the caller's list don't reach it;
     * list order fixes each track's index.
     */
    private final List<AudioItem> items;
    /**
     * order[p] is the list index played at position p. Each list index appears exactly once, both
     * after the constructor and after shuffle().
     */
    private int[] order;
    /**
     * -1 until a track is chosen, otherwise a valid list index. setCurrentIndex rejects anything
     * else, and advance and previous take their values from order.
     */
    private int currentIndex = -1;

    public Playlist(List<AudioItem> items)
    {
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * -1 or an index out of range leaves the position unchanged.
     */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 guard means an unset position matches no row, not even a row index of -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * A linear search by AudioItem.isSameAs; when a track appears twice, the first match wins.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * An exact string match; entries with a null uri are skipped, and a null argument finds
     * nothing.
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. The end of the list wraps with ALL_TRACKS, and a
     * COMPLETED track stays current with ONE_TRACK. Returns false when there is no next track,
     * which leaves the index where it was.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // With no current track, the first track in play order starts, whatever the reason or
        // repeat mode.
        if (currentIndex == -1)
        {
            currentIndex = order[0];
            return true;
        }
        // ONE_TRACK holds only on COMPLETED; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // Example: with order {2,0,1} and current 0, position 1+1=2 makes track 1 current. From
        // track 1 the position would be 3, past the end, so only ALL_TRACKS wraps to order[0]=2.
        int position = positionOf(currentIndex) + 1;
        if (position >= order.length)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; the start wraps to the end with ALL_TRACKS.
     */
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        // With no current track, this starts at the first position in play order. Example: with
        // order {2,0,1} and current 2, the position is -1, so ALL_TRACKS makes track 1 current and
        // any other mode returns false.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * A new play order: random in SHUFFLE mode, with the current track first so the tracks
     * after it are the ones still to come; list order in SEQUENTIAL mode.
     */
    public void shuffle()
    {
        // Every index except the current one is collected. The current index goes back in at the
        // front, so after a shuffle, advance moves to the first of the rest.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                indexes.add(i);
        }
        // A new Random is used on each call, so repeated shuffles give different orders.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            Collections.shuffle(indexes, new Random());
        // Example: 4 tracks, current 2, SHUFFLE: {0,1,3} might shuffle to {3,0,1}, which gives the
        // order {2,3,0,1}.
        if (currentIndex != -1)
            indexes.add(0, currentIndex);
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = shuffleMode == ShuffleMode.SHUFFLE ? indexes.get(i) : i;
        order = newOrder;
    }

    /**
     * Returns -1 for an index not in the order, such as -1 itself. advance and previous call it
     * only once a current index is set.
     */
    private int positionOf(int index)
    {
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Same playlist: same owner and key, whichever instance holds it.
     */
    public boolean isSameAs(Playlist other)
    {
        // Null-safe on both fields, so two playlists with null id and null name count as the same.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * Same instance.
     */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /**
     * Same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // The order arrays are compared first, so the same tracks shuffled differently return
        // false.
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order))
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. Playlists
     * need no preparation, so there is nothing to do.
     */
    public static void prepare()
    {
    }

    /**
     * True when an entry of the screen's arrays is a list (an M3U file or a feed): the screen
     * then has its playlist manager load or expand the playlist instead of building it at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The loop stops at the shorter array; the files array only sets a bound, and its values
        // are not read.
        for (int i = 0; i < files.length && i < types.length; i++)
        {
            // One list entry is enough.
            if (TrackType.fromCode(types[i]).isList())
                return true;
        }
        return false;
    }

    private static boolean equal(String a, String b)
    {
        // True for two nulls, false when only one is null.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Makes a Playlist. A screen adds its resource arrays with fromResources, or builds an empty
     * template to hand its playlist manager; a manager adds the arrays with addTracks, and build()
     * replaces each list entry by the tracks it holds, fetched over HTTP. The manager runs build()
     * on its worker thread and may call cancel() from the main thread meanwhile.
     */
    public static class PlaylistBuilder extends PlaylistMetadata
    {
        /**
         * PENDING moves to RUNNING, then DONE. CANCELLED can be reached from any state and is
         * never left again.
         */
        private enum BuildState
        {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * In milliseconds; it applies to connecting and to each read of a list download.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Becomes Playlist.name, the playlist's key.
         */
        public String key;
        /**
         * Becomes Playlist.id, the owner screen's class name.
         */
        public String id;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Entries in the order they were added; list entries stay unexpanded until build().
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * volatile, so the worker's unlocked checks in build() see a cancel() made on the main
         * thread.
         */
        private volatile BuildState state = BuildState.PENDING;

        /**
         * The screens' builder; the tracks come through fromResources, which takes its own context.
         */
        public PlaylistBuilder(Context context)
        {
        }

        /**
         * The second argument becomes key, and so Playlist.name.
         */
        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.key = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes)
        {
            Resources resources = context.getResources();
            // The four arrays must be parallel, because addTracks indexes titles, descriptions and
            // types by position in files.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one entry for each file; the four arrays are parallel.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The loop runs over files only. A shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException, and extra elements are ignored.
            for (int i = 0; i < files.length; i++)
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromCode(types[i])));
            return this;
        }

        /**
         * The playlist of the entries added so far, each list entry replaced by its tracks. Null
         * when a list can't be fetched or read, or after cancel().
         */
        public Playlist build()
        {
            // The check and the move to RUNNING share the lock with cancel(), so a cancel can't
            // slip in between them.
            synchronized (this)
            {
                if (state == BuildState.CANCELLED)
                    return null;
                state = BuildState.RUNNING;
            }
            try
            {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem entry : entries)
                {
                    // Checked before each entry, so a cancel during a slow fetch takes effect once
                    // that fetch returns.
                    if (state == BuildState.CANCELLED)
                        return null;
                    // A list entry's fetched tracks take its place in the order; other entries
                    // pass through unchanged.
                    if (entry.type == TrackType.PLAYLIST)
                        items.addAll(readM3u(entry));
                    else if (entry.type == TrackType.FEED)
                        items.addAll(readFeed(entry));
                    else
                        items.add(entry);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.name = key;
                playlist.origin = origin;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Copies every PlaylistMetadata field from the builder by reflection.
                playlist.copyMetadata(this);
                // A cancel that arrives after the last entry still drops the result.
                if (state == BuildState.CANCELLED)
                    return null;
                return playlist;
            }
            catch (IOException e)
            {
                // The manager reports a null playlist as ERROR_EXPANDING.
                Log.w("Playlist", "A list entry can't be read", e);
                return null;
            }
            finally
            {
                // Only RUNNING becomes DONE, so a cancel made during the build stays in place.
                synchronized (this)
                {
                    if (state == BuildState.RUNNING)
                        state = BuildState.DONE;
                }
            }
        }

        /**
         * Stays cancelled: a build that is running drops its result, a later one returns null.
         */
        public synchronized void cancel()
        {
            // This also turns a finished builder into a cancelled one, and a later build() returns
            // null.
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == BuildState.CANCELLED;
        }

        /**
         * Made and not yet building.
         */
        public boolean isPending()
        {
            return state == BuildState.PENDING;
        }

        public boolean isRunning()
        {
            return state == BuildState.RUNNING;
        }

        /**
         * An M3U list: each location line is a track, titled by the #EXTINF line before it
         * ("#EXTINF:seconds,title"); relative locations are resolved against the list's URL.
         */
        private static List<AudioItem> readM3u(AudioItem list) throws IOException
        {
            List<AudioItem> tracks = new ArrayList<>();
            // Relative lines are resolved against the list's own URL. A malformed uri throws
            // MalformedURLException, which is an IOException, so build() returns null.
            URL base = new URL(list.uri);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(open(base), StandardCharsets.UTF_8)))
            {
                String title = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    // Trimming lets indented lines parse and makes blank lines empty so they are
                    // skipped.
                    line = line.trim();
                    // Other lines starting with '#', such as the #EXTM3U header, fall through both
                    // branches and are ignored.
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:123,Artist - Song" gives the title "Artist - Song";
                        // without a comma the title is cleared.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (!line.isEmpty() && !line.startsWith("#"))
                    {
                        // A location with no #EXTINF before it takes its own text as its title.
                        // The title is then cleared, so one #EXTINF applies to one track only.
                        tracks.add(new AudioItem(new URL(base, line).toString(), title != null ? title : line,
                                list.description, TrackType.REMOTE));
                        title = null;
                    }
                }
            }
            return tracks;
        }

        /**
         * An RSS feed: each <item> with an <enclosure url> is a track titled by the item's <title>.
         */
        private static List<AudioItem> readFeed(AudioItem feed) throws IOException
        {
            List<AudioItem> tracks = new ArrayList<>();
            try (InputStream in = open(new URL(feed.uri)))
            {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                boolean inItem = false;
                String title = null;
                String url = null;
                // On text and other non-tag events, tag ends up null, so only tag events reach the
                // branches below.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    // Elements of other namespaces (itunes:title, media:content) are not RSS's own.
                    String tag = parser.getNamespace() == null || parser.getNamespace().isEmpty()
                            ? parser.getName() : null;
                    // A title START_TAG is read with nextText, which leaves the parser on the
                    // title's END_TAG; the loop's next() then moves past it. A <title> outside an
                    // item is ignored because inItem is false.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag))
                    {
                        // Title and url reset at each item, so values never carry from one item to
                        // the next.
                        inItem = true;
                        title = null;
                        url = null;
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag))
                        title = parser.nextText().trim();
                    else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag))
                        url = parser.getAttributeValue(null, "url");
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag))
                    {
                        // Items without an enclosure url are dropped, and a missing title stays
                        // null. With several enclosures, the last url read wins.
                        if (url != null)
                            tracks.add(new AudioItem(url, title, feed.description, TrackType.REMOTE));
                        inItem = false;
                    }
                }
            }
            catch (XmlPullParserException e)
            {
                // Wrapped so that build() treats a malformed feed like any other read failure.
                throw new IOException(feed.uri + " is not an RSS feed", e);
            }
            return tracks;
        }

        private static InputStream open(URL url) throws IOException
        {
            // The callers close the returned stream in their try-with-resources.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                // On a code other than 200, no stream is handed out, so the connection is released
                // here before throwing.
                connection.disconnect();
                throw new IOException(url + " answered HTTP " + code);
            }
            return connection.getInputStream();
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory. A manager
     * loads with load() and then read(), and saves with new PlaylistLoader(playlist).save(); it may
     * set state to CANCELLED from its main thread while its worker thread is inside either.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * volatile, so a CANCELLED written directly from the main thread is seen by moveTo on the
         * worker thread.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the loaded (or last saved) file was saved, in ms since the epoch.
         */
        public long timestamp;

        /**
         * Only save() reads it, so the no-argument loader suits load() and read().
         */
        private final Playlist playlist;
        /**
         * The parsed file, kept between load() and read(); null until a load succeeds.
         */
        private JSONObject loaded;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time; read() then makes the playlist. A missing file throws
         * FileNotFoundException. Does nothing once cancelled.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A cancelled loader returns quietly and leaves loaded as it was, so read() then
            // throws unless an earlier load succeeded.
            if (!moveTo(LoadState.LOADING))
                return;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory, 8192 bytes at a time, before parsing.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp throws JSONException and is reported as not a saved
                // playlist.
                timestamp = json.getLong("timestamp");
                loaded = json;
                // If a cancel came meanwhile, state stays CANCELLED even though loaded and
                // timestamp are already set.
                moveTo(LoadState.LOADED);
            }
            catch (JSONException e)
            {
                // FAILED is set unless a cancel came first; either way the error is rethrown.
                moveTo(LoadState.FAILED);
                throw new IOException(filename + " is not a saved playlist", e);
            }
            catch (IOException e)
            {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException
        {
            // This needs a successful load() and doesn't check state.
            if (loaded == null)
                throw new IOException("No playlist was loaded");
            try
            {
                JSONArray tracks = loaded.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    // Missing fields read as null through text().
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), TrackType.fromCode(text(track, "type")));
                    item.album = text(track, "album");
                    item.artist = text(track, "artist");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = text(loaded, "id");
                playlist.name = text(loaded, "name");
                playlist.folder = text(loaded, "folder");
                // Keys missing from the file leave the Playlist defaults in place: a null origin,
                // SEQUENTIAL and OFF.
                if (!loaded.isNull("origin"))
                    playlist.origin = PlaylistOrigin.valueOf(loaded.getString("origin"));
                if (!loaded.isNull("shuffleMode"))
                    playlist.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                if (!loaded.isNull("repeatMode"))
                    playlist.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                // setCurrentIndex ignores -1 and any index past the track count, so a stale index
                // leaves the playlist with no current track.
                playlist.setCurrentIndex(loaded.getInt("currentIndex"));
                // The play order isn't saved, so a loaded playlist starts in list order even when
                // shuffleMode is SHUFFLE.
                playlist.readMetadata(loaded.getJSONObject("metadata"));
                return playlist;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException("The loaded file is not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor with the current time. A loader cancelled
         * before it starts writing throws InterruptedIOException and writes nothing.
         */
        public void save(Context context, String filename) throws IOException
        {
            // Unlike load(), a cancelled save throws, so the caller can tell that nothing was
            // written.
            if (!moveTo(LoadState.SAVING))
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            try
            {
                // The same time goes into the file and, after a successful write, into timestamp.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                // A null enum leaves its key out of the file, which read() treats as unset.
                json.put("origin", nameOf(playlist.origin));
                json.put("shuffleMode", nameOf(playlist.shuffleMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                // Always written, -1 included; read() fails with an IOException when the key is
                // missing.
                json.put("currentIndex", playlist.getCurrentIndex());
                // writeMetadata saves each PlaylistMetadata field of the playlist under its field
                // name.
                json.put("metadata", playlist.writeMetadata());
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.code);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                // A cancel made during the write leaves state at CANCELLED even though the file
                // was written.
                moveTo(LoadState.SAVED);
            }
            catch (JSONException e)
            {
                moveTo(LoadState.FAILED);
                throw new IOException("Can't write " + filename, e);
            }
            catch (IOException e)
            {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isLoading()
        {
            return state == LoadState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoadState.SAVING;
        }

        /**
         * A cancel from the manager's main thread stays: no later step replaces it.
         */
        private synchronized boolean moveTo(LoadState next)
        {
            // Every state change goes through here. Once the state is CANCELLED, the false result
            // makes load() return and save() throw.
            if (state == LoadState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        private static String nameOf(Enum<?> value)
        {
            return value != null ? value.name() : null;
        }

        /**
         * Null for a missing key (JSONObject.put drops a null value).
         */
        private static String text(JSONObject json, String key) throws JSONException
        {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}

/**
 * The descriptive fields a playlist carries from the playlist a manager expands, through its
 * builder, into the expanded playlist and its saved file. Each manager copies its own few; nothing
 * in the app reads them. Playlist and PlaylistBuilder both extend this class so each name is
 * declared once, and the copy, save and load go over its fields.
 */
abstract class PlaylistMetadata
{
    /**
     * All of these are Strings, because readMetadata sets each one from getString. A public field
     * of another type would make field.set throw IllegalArgumentException.
     */
    public String album, annotation, artPatternChanged, artist, artwork, author, autoPlay, availableTracks,
            basePath, category, coverImage, created, creator, currentTrack, description, descriptions, directory,
            extra, extras, fileUrls, files, firstTrack, flags, genre, header, iconUrl, image, imageUri, imageUrl,
            info, intro, language, lastTrack, loop, loopMode, mediaArtistTitle, mediaDescriptionFormat,
            mediaTitleFormat, metadata, options, ordering, rootFS, scheduleMode, settings, shuffle, source,
            sourceFile, sourceUrl, spacing, start, subtitle, thumbPatternChanged, timestamp, title, titles,
            trackType, trackTypes, type, uri, url, version, year;

    void copyMetadata(PlaylistMetadata from)
    {
        try
        {
            // Copies references only; since Strings are immutable, the two objects share nothing
            // that can change.
            for (Field field : fields())
                field.set(this, field.get(from));
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    JSONObject writeMetadata() throws JSONException
    {
        JSONObject json = new JSONObject();
        try
        {
            // A null field makes put leave the key out, and readMetadata reads that back as null.
            for (Field field : fields())
                json.put(field.getName(), field.get(this));
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
        return json;
    }

    void readMetadata(JSONObject json) throws JSONException
    {
        try
        {
            // Keys missing from the JSON set the field to null, so a load overwrites every field.
            for (Field field : fields())
                field.set(this, json.isNull(field.getName()) ? null : json.getString(field.getName()));
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The public String fields above; a coverage tool may add synthetic ones.
     */
    private static List<Field> fields()
    {
        List<Field> fields = new ArrayList<>();
        // getDeclaredFields lists only this class's own fields, so fields of Playlist or
        // PlaylistBuilder, such as id and name, are never included.
        for (Field field : PlaylistMetadata.class.getDeclaredFields())
        {
            if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
                fields.add(field);
        }
        return fields;
    }
}
