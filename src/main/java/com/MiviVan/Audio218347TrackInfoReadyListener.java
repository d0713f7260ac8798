/*
 * Turns a finished track info lookup into Audio218347's track info dialog. Dialog 3 is removed,
 * and the item's title and description and any TrackInfo artist, album and year are written to the
 * activity. Then showingTrackInfo is set and dialog 2 is shown, after all fields are assigned.
 */
package com.MiviVan;

final class Audio218347TrackInfoReadyListener implements com.MiviVan.TrackInfoListener
{
    Audio218347TrackInfoReadyListener(Audio218347 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blanked so values
        // from an earlier track don't remain.
        if (trackinfo != null)
        {
            // These are copied as-is, so a null member of a present TrackInfo stays null here.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio218347 activity;
    private AudioItem item;
}
