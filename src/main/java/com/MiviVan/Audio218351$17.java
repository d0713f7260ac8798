package com.MiviVan;

final class Audio218351$17
    implements TrackInfoCallback
{
    final Audio218351 owner;
    final AudioItem item;

    Audio218351$17(Audio218351 audio, AudioItem audioItem)
    {
      super();
      owner = audio;
      item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and progress dismissed before the fields are filled.
        owner.removeDialog(3);
	    Audio218351.dismissProgress(owner);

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
	    // The fields are set before the views are refreshed, so the views read the new values.
	    Audio218351.refreshTrackInfoViews(owner);

        owner.showingTrackInfo = true;
	    Audio218351.updateTrackInfoDisplay(owner);
        owner.showDialog(2);
    }
}
