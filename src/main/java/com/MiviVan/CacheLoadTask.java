/*
 * A marker interface with one nested callback for per-file cache status changes.
 */
package com.MiviVan;

/**
 * What the screens hold their bound AudioCacheService as. StatusListener is told of every status
 * an AudioCacheMap sets.
 */
public interface CacheLoadTask
{
    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
