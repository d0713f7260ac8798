/*
 * A value object for one playlist track that can travel between components as a Parcelable. Its
 * type decides where the player reads the track from and whether it can be downloaded. areSame
 * compares tracks by location and type only and ignores the descriptive fields. The parcel holds
 * uri, title, description and type first, then album, artist and year, and CREATOR reads them back
 * in the same order.
 */
package com.MiviVan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. uri is an asset path relative to the playlist folder for assets, a URL
 * otherwise, and is also the entry's key in the audio cache.
 */
public class AudioItem implements Parcelable
{
    /**
     * This instance is compared by reference in areSame, so only this object counts as empty; a
     * new item with the same blank values is an ordinary item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands in for the service's track when it plays another playlist, so no entry matches.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * Remote files can be downloaded into the cache; assets and live streams can't.
     */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE && hasUrl();
    }

    /**
     * The share text names the URL only when there is one to open.
     */
    public boolean hasUrl()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same track: same location and type. Null-safe on both sides; the empty item matches none.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // The title and other metadata are not compared, but the type is: the same uri as ASSET
        // and as REMOTE counts as two different tracks.
        return a != null && b != null && a != EMPTY && b != EMPTY
                && a.uri != null && a.uri.equals(b.uri) && a.type == b.type;
    }

    public boolean isSameAs(AudioItem other)
    {
        return areSame(this, other);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its enum name and turned back into a TrackType with valueOf when
        // read.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
