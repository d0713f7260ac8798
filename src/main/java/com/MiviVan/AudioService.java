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

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
