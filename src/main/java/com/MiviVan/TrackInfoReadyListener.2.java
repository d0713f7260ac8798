package com.MiviVan;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class TrackInfoReadyListener implements TrackInfoListener
{

	final Audio391193 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio391193 activity, AudioItem track)
	{
		owner = activity;
		item = track;
	}


	@Override
	public final void onTrackInfoLoaded(TrackInfo info )
	{
		owner.removeDialog(3);
		Audio391193.clearLoadingState(owner);
		

		owner.trackInfoTitle = item.title;
		
		// A null info blanks artist, album and year so that values from a previous track are not
		// shown.
		if ( info != null )
		{
			owner.trackInfoArtist =info.artist;
			owner.trackInfoAlbum =info.album;
			owner.trackInfoYear =info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio391193.refreshTrackInfoViews(owner);		   
		

		// The views are refreshed and the flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		Audio391193.updateTrackInfoDisplay(owner);
		owner.showDialog(2);

	}
}
