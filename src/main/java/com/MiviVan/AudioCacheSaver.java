/*
 * Saves a registered cache map to app-private storage while running in the foreground. Each
 * request looks up the map in AudioCacheService's registry and serializes it with toJson. It then
 * writes the result to a temporary file, renames that file over the target and broadcasts the
 * outcome. foregroundNotification and write are shared with AudioCacheUpdater, which uses
 * notification id 2 where this service uses 1.
 */
package com.MiviVan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in app
 * storage and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    // Apart from AudioCacheService's R.id.audio_download_notification, so stopping this service
    // does not take the download notification with it.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground soon.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.MiviVan.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the starting value, so both an unregistered filename and a failed write report
        // ERROR, and only a completed write changes it.
        String result = "com.MiviVan.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                // The map is written as it stands at this moment, including changes made since it
                // was loaded or merged.
                write(this, filename, map);
                result = "com.MiviVan.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e)
            {
                // Reported as ERROR below.
            }
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.MiviVan.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * The notification of the cache's worker services, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context)
    {
        // The title is the channel's name string and the icon is the system download icon. Both
        // worker services show this same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Saver and updater can write the same file at once, hence one lock; the file is replaced
     * only once the new content is complete.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        // The JSON is built under the map's own lock before any file is touched, so a
        // JSONException leaves the stored file as it was.
        byte[] content = map.toJson().getBytes("UTF-8");
        File file = context.getFileStreamPath(filename);
        // For example, audio_cache.dat is first written as audio_cache.dat.tmp in the same
        // directory, so the rename stays inside one folder.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp))
        {
            out.write(content);
        }
        // If the rename fails, the temporary copy is removed, the target keeps its earlier content
        // and the caller receives an IOException.
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }
}
