package com.MiviVan;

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
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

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
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int[] order;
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
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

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
        if (currentIndex == -1)
        {
            currentIndex = order[0];
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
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
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                indexes.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE)
            Collections.shuffle(indexes, new Random());
        if (currentIndex != -1)
            indexes.add(0, currentIndex);
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = shuffleMode == ShuffleMode.SHUFFLE ? indexes.get(i) : i;
        order = newOrder;
    }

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

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
