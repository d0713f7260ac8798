/*
 * Maps the code strings in the screens' arrays to entry kinds, and answers the two questions
 * playback and list expansion ask of a kind.
 */
package com.MiviVan;

/**
 * What a playlist entry is, as the screens' _track_types arrays name it: a bundled asset, a
 * remote file, a live stream, or a list (an M3U playlist or an RSS feed fetched over HTTP) that
 * the playlist manager expands into its tracks.
 */
public enum TrackType
{
    ASSET("asset"),
    REMOTE("remote"),
    STREAM("stream"),
    PLAYLIST("playlist"),
    FEED("feed");

    /**
     * Lower-case text that fromCode matches array entries against.
     */
    public final String code;

    TrackType(String code)
    {
        this.code = code;
    }

    /**
     * The type an array entry names; an unknown or empty entry counts as a remote file.
     */
    public static TrackType fromCode(String code)
    {
        for (TrackType type : values())
        {
            // The entry is trimmed and compared ignoring case, so " Stream " gives STREAM; null is
            // compared as an empty string, which matches none of the codes.
            if (type.code.equalsIgnoreCase(code == null ? "" : code.trim()))
                return type;
        }
        return REMOTE;
    }

    public boolean isLive()
    {
        return this == STREAM;
    }

    /**
     * A list entry stands for the tracks it holds and is replaced by them on expansion.
     */
    public boolean isList()
    {
        return this == PLAYLIST || this == FEED;
    }
}
