/*
 * Shows Audio391186's track info dialog for one AudioItem without looked-up details. Dialog 3 is
 * removed, title and description are copied from the item, the other fields are emptied, and
 * dialog 2 opens once showingTrackInfo is set.
 */
package com.MiviVan;

final class Audio391186ShowTrackInfoRunnable implements Runnable
{
    final Audio391186 owner;
    final AudioItem item;

    Audio391186ShowTrackInfoRunnable(Audio391186 audio391186, AudioItem _item)
    {
        owner = audio391186;
        item = _item;
    }

    @Override
    public final void run()
    {
        // Same result as Audio391186TrackInfoReadyListener with a null TrackInfo.
        owner.removeDialog(3);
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
