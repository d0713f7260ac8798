/*
 * Finishes an Audio391186 track info lookup. After dialog 3 goes, the owner's six trackInfo fields
 * are rewritten for the item, and showingTrackInfo is raised before dialog 2 opens.
 */
package com.MiviVan;

/*
 * Shows the track info dialog for an AudioItem: title and description
 * come from the AudioItem, artist, album and year from the TrackInfo
 * if there is one, else they are left empty.
 */
final class Audio391186TrackInfoReadyListener implements TrackInfoListener
{
    final Audio391186 owner;
    final AudioItem item;

    Audio391186TrackInfoReadyListener(Audio391186 audio391186, AudioItem _item)
    {
        owner = audio391186;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Title and description are taken from the item on both branches; trackInfo only
        // contributes artist, album and year.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Empty strings rather than null, so readers of these fields never get null from this
            // branch.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before showDialog(2), so the dialog reads the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
