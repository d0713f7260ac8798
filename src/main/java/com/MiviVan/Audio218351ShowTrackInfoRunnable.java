/*
 * Shows Audio218351's track info dialog for an AudioItem with no lookup result. Dialog 3 is
 * removed, and the trackInfo fields are filled from the item and with empty strings. Then
 * showingTrackInfo is set and dialog 2 opens once everything is assigned.
 */
package com.MiviVan;

final class Audio218351ShowTrackInfoRunnable
    implements Runnable
{
    final Audio218351 owner;
    final AudioItem item;

    Audio218351ShowTrackInfoRunnable(Audio218351 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
	public final void run()
    {
        owner.removeDialog(3);

        // Only the title and description come from the item. The other fields are blanked so
        // values from an earlier track are not shown.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
