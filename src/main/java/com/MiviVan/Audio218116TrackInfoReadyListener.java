/*
 * Handles a finished track info lookup on Audio218116. It copies the item's title and description
 * and any TrackInfo artist, album and year into the activity's info fields, then closes dialog 3
 * and opens dialog 2.
 */
package com.MiviVan;

final class Audio218116TrackInfoReadyListener
	implements TrackInfoListener 
{
	final Audio218116 activity;
	final AudioItem val$item;
	Audio218116TrackInfoReadyListener(Audio218116 activity, AudioItem audioitem)
	{
		this.activity = activity;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tr)
	{
		activity.removeDialog(3);
		activity.infoTitle = val$item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blanked so values
		// from an earlier track are not shown.
		if (tr != null) 
		{
			activity.infoArtist = tr.artist;
			activity.infoAlbum = tr.album;
			activity.infoYear = tr.year;
		}
		else 
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = val$item.description;
		activity.trackInfoShowing = true;
		// Shown only after every info field and trackInfoShowing have been assigned.
		activity.showDialog(2);
	}
}
