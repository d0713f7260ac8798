/*
 * Loads a cache file in the background. Each request runs on the IntentService's single worker
 * thread, which reads the whole file into memory and parses it into an AudioCacheMap sized by
 * AudioCacheService's default. The outcome goes out as a local broadcast. AudioCacheUpdater also
 * uses read when no map is registered for a file.
 */
package com.MiviVan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from app storage, registers the map under that name so that
 * AudioCacheService.getCache(filename) finds it, and reports LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        // The same name is used to open the file, to register the map and to label the result.
        String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
        String result;
        try
        {
            // registerCache is reached only when read returns, so a file that is missing or cannot
            // be parsed registers nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "com.MiviVan.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "com.MiviVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            result = "com.MiviVan.AudioCacheLoader.broadcast.ERROR";
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.MiviVan.extra.FILENAME", filename);
        // MERGE_AND_DELETE plays no part in loading. It is handed back to the receiver unchanged,
        // or as false when the request did not carry it.
        resultIntent.putExtra("com.MiviVan.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.MiviVan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename))
        {
            // The bytes are collected in 8 KB chunks and decoded as UTF-8 only once the file is
            // fully read, so a multi-byte character split across two chunks still decodes
            // correctly.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                content.write(buffer, 0, n);
        }
        return AudioCacheMap.fromJson(content.toString("UTF-8"), AudioCacheService.getDefaultSize());
    }
}
