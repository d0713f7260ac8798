/*
 * Copies five text tags out of a MediaMetadataRetriever into public fields at construction;
 * setting the retriever's data source and releasing it stay with the caller.
 */
package com.MiviVan;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset as the tag tasks read them. A missing tag is an empty string, as the
 * listeners fill the dialog fields with these values directly.
 */
public class TrackInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;
    public String albumArtist;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        albumArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag; mapping that here keeps every field
        // non-null.
        return value != null ? value : "";
    }
}
