/*
 * Records a finished download in a cache file from a background worker. It prefers the map
 * registered for that file, so the change lands in the live map and its statusCallback. Otherwise
 * it parses the file, or starts an empty map of the default size when no file exists yet. It then
 * marks the key pinned and DOWNLOADED and writes the whole map back with AudioCacheSaver.write,
 * which also serializes this work against the saver.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded, through
 * the map registered under that name if there is one, else through the file itself. Reports
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground soon.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without a broadcast.
        if (intent == null || !"com.MiviVan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.MiviVan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MiviVan.extra.KEY");
        String result;
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error here: the first recorded download creates the
                    // cache file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                }
            }
            // The flag is set before the status, so when statusCallback reports DOWNLOADED,
            // hasFile already returns true for the key.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A map read from disk or newly created is never registered, so the written file alone
            // carries the change.
            AudioCacheSaver.write(this, filename, map);
            result = "com.MiviVan.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            result = "com.MiviVan.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the extras are copied from the request. The broadcast's own action names the
        // result.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
