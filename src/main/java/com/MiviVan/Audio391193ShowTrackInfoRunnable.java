/*
 * Gives Audio391193 the no-lookup-data version of the track info display, leaving its fields and
 * showingTrackInfo in the same state that Audio391193TrackInfoReadyListener produces for a null
 * info.
 */
package com.MiviVan;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audio391193ShowTrackInfoRunnable implements Runnable
{

	final Audio391193 owner;
	final AudioItem item;

	Audio391193ShowTrackInfoRunnable(Audio391193 miviVanActivity, AudioItem audioItem)
	{
		owner = miviVanActivity;
		item = audioItem;
	}



	@Override
	public final void run()
	{
		// Dialog 3 is removed before the fields change.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// Only the item's title and description are available here. The other fields are cleared
		// so no earlier track's values remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Raised before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
