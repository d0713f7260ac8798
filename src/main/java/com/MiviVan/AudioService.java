package com.MiviVan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. (Being written with the playlist side.)
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * A playlist manager loaded this playlist from its saved file.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    /**
     * A playlist manager expanded a playlist; it hands over the list as it was before expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
