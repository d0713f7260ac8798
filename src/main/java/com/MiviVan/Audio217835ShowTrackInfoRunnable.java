/*
 * Runnable that shows Audio217835's track dialog 2 for an item with no tag data. It closes dialog
 * 3, calls cancelTimer and showingTrackInfo(), fills the fields from the item, refreshes them with
 * setTrackText and sets the flag.
 */
package com.MiviVan;

final class Audio217835ShowTrackInfoRunnable implements Runnable
{
    final Audio217835 activity;
    final AudioItem item;

    Audio217835ShowTrackInfoRunnable(Audio217835 audio217835,final AudioItem pItem)
    {
        activity = audio217835;
        item = pItem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description. Every other track field is blanked and
        // no lookup result is used.
        activity.removeDialog(3);
        activity.cancelTimer();
        activity.showingTrackInfo();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // setTrackText runs after every field is assigned, so it sees only this item's values.
        activity.setTrackText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
