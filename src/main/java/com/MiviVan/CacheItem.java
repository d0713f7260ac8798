/*
 * A mutable record of one cached track: its state, file name, pinned flag and stored value. The
 * package-private copy constructor lets the map hand out snapshots and keep its own instance.
 */
package com.MiviVan;

/**
 * One entry of an AudioCacheMap. Callers get copies from AudioCacheMap.getItem, so the fields
 * they read keep the values of the moment they asked.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, DOWNLOADING, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the downloaded file inside the cache directory; AudioCacheService.getFilePath turns
     * it back into the full path.
     */
    public String fileName = "";
    /**
     * Set while the downloaded file is kept in the cache.
     */
    public boolean pinned;
    /**
     * The stored value of the track (its saved position).
     */
    public int value;

    CacheItem()
    {
    }

    /**
     * All four fields are an enum, an immutable String or primitives, so a later change to either
     * instance never shows in the other.
     */
    CacheItem(CacheItem other)
    {
        state = other.state;
        fileName = other.fileName;
        pinned = other.pinned;
        value = other.value;
    }

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
