/*
 * Copies the item's title and description, and when present the TrackInfo's artist, album and
 * year, into Audio391193's trackInfo fields, then shows dialog 2 in place of dialog 3.
 */
package com.MiviVan;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class Audio391193TrackInfoReadyListener implements TrackInfoListener
{

	final Audio391193 owner;
	final AudioItem item;

	Audio391193TrackInfoReadyListener(Audio391193 activity, AudioItem track)
	{
		owner = activity;
		item = track;
	}


	@Override
	public final void onTrackInfo(TrackInfo info )
	{
		// Removed before any field is written.
		owner.removeDialog(3);
		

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
		// Shoutcast is blanked on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		

		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}
}
