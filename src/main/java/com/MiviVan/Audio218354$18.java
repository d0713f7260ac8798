package com.MiviVan;

final class Audio218354$18 implements Runnable
{
	final Audio218354 activity;

	final AudioItem item;

	Audio218354$18(Audio218354 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same fields as the null-TrackInfo path in Audio218354$17. Here access$5500 runs before
		// the fields are set.
		activity.removeDialog(3);
		Audio218354.access$5300(activity);
		Audio218354.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio218354.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
