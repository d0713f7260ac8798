/*
 * Lets a track-info task hand its tags, or null, back to the screen that started it.
 */
package com.MiviVan;

/**
 * Result of AssetInfoTask and StreamInfoTask, called on the main thread. A null TrackInfo means the
 * tags could not be read; the screens then show the item's own title and description.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
