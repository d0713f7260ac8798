/*
 * Opens Audio218354's track info dialog for an AudioItem without a lookup result. It takes the
 * title and description from the item, empties the other trackInfo fields and replaces dialog 3
 * with dialog 2.
 */
package com.MiviVan;

final class Audio218354ShowTrackInfoRunnable implements Runnable
{
	final Audio218354 activity;

	final AudioItem item;

	Audio218354ShowTrackInfoRunnable(Audio218354 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same fields as the null-TrackInfo path in Audio218354TrackInfoReadyListener.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
