package com.MiviVan;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable
{

	final Audio391193 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio391193 miviVanActivity, AudioItem audioItem)
	{
		owner = miviVanActivity;
		item = audioItem;
	}



	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio391193.clearLoadingState(owner);

		Audio391193.updateTrackInfoDisplay(owner);
	   
		owner.trackInfoTitle = item.title;
		// Only the item's title and description are available here. The other fields are cleared
		// so no earlier track's values remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio391193.refreshTrackInfoViews(owner);		   

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
