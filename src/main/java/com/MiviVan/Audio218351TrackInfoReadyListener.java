/*
 * Builds Audio218351's track info dialog from a finished lookup. The item supplies the title and
 * description, and the TrackInfo, when present, supplies artist, album and year. The shoutcast
 * field is cleared in every case.
 */
package com.MiviVan;

final class Audio218351TrackInfoReadyListener
    implements TrackInfoListener
{
    final Audio218351 owner;
    final AudioItem item;

    Audio218351TrackInfoReadyListener(Audio218351 audio, AudioItem audioItem)
    {
      super();
      owner = audio;
      item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled.
        owner.removeDialog(3);

        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The flag and the dialog come last, after every field above is written.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
