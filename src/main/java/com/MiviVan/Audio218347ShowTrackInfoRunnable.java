/*
 * Handles the showing path of an Audio218347 track info request that has no TrackInfo. It writes
 * the item's title and description, clears the remaining trackInfo fields, and then replaces
 * dialog 3 with dialog 2.
 */
package com.MiviVan;

/**
 * Shows the info dialog from the item alone, blanking every field the item doesn't supply so
 * nothing from an earlier track remains.
 */
final class Audio218347ShowTrackInfoRunnable
    implements Runnable
{

    Audio218347ShowTrackInfoRunnable(Audio218347 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The flag is set before showDialog(2), so it is already true if the dialog callbacks that
        // showDialog triggers read it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio218347 activity;
    private AudioItem item;
}
