/*
 * Turns a tag lookup result into Audio217835's track dialog. It closes dialog 3, stops the timer,
 * fills title and description from the item and artist, album and year from the TrackInfo when
 * present, and refreshes the text. It then sets the flag, calls showingTrackInfo() and shows
 * dialog 2.
 */
package com.MiviVan;

final class Audio217835TrackInfoReadyListener implements TrackInfoListener
{
    final Audio217835 activity;
    final AudioItem item;

    Audio217835TrackInfoReadyListener(Audio217835 audio217835 , AudioItem item)
    {
        activity = audio217835;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // The timer is cancelled before any field changes.
        activity.cancelTimer();
        activity.trackTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not remain.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast is cleared on every result, even when tags arrived.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // All track fields are assigned before setTrackText is called.
        activity.setTrackText();
        activity.showingTrackInfo = true;
        activity.showingTrackInfo();
        activity.showDialog(2);
    }
}
