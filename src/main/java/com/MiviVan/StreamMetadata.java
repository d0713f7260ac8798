/*
 * Carries one snapshot of a stream server's status in final fields set once by the package-private
 * constructor, so only code in com.MiviVan builds one; the title sits behind getSongTitle while
 * the counts are read directly.
 */
package com.MiviVan;

/**
 * What a live stream's server reports on its status page: listener counts, whether a source is
 * on air, the bitrate and the song playing. empty() stands for "the page gave nothing" and is
 * compared by reference.
 */
public class StreamMetadata
{
    /**
     * A single shared instance: a freshly built StreamMetadata with the same zero values is a
     * different object and would not count as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while a source feeds the stream, 0 when the server is up without one.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
