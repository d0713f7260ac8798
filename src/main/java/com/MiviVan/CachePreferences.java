/*
 * Static checks that gate cache use on the external storage state reported by Environment. Each
 * call reads that state again, so two calls can give different answers.
 */
package com.MiviVan;

import android.os.Environment;

/**
 * The cache lives on external storage (see AudioCacheMap.getPath), so whether it may be used
 * follows the storage state: cached files can be kept while it is readable, and downloads need
 * it writable.
 */
public class CachePreferences
{
    /**
     * Downloading into and deleting from the cache.
     */
    public static boolean isAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeping cached files: the screens drop the cached flag of every entry while this is false.
     */
    public static boolean isCacheEnabled()
    {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts here, so cached files stay usable while isAllowed refuses
        // downloads.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Re-requesting queued downloads when the screens sync their lists.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return isAllowed();
    }
}
