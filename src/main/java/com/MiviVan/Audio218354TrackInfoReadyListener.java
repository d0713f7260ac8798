/*
 * Turns a finished track info lookup for one AudioItem into Audio218354's track info dialog. It
 * writes the item's title and description and the TrackInfo's artist, album and year to the
 * activity, then sets showingTrackInfo and shows dialog 2.
 */
package com.MiviVan;

final class Audio218354TrackInfoReadyListener implements TrackInfoListener
{
	final Audio218354 activity;

	final AudioItem item;

	Audio218354TrackInfoReadyListener(Audio218354 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// A null TrackInfo gives empty strings, so the dialog fields are never null.
		if (trackInfo != null)
		{
			// These values are copied unchanged from the TrackInfo.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for track info.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
