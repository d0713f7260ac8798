/*
 * Runnable that shows Audio218116's info dialog 2 for an item without tag data. It closes dialog 3
 * first and fills infoTitle and infoDescription from val$item.
 */
package com.MiviVan;

final class Audio218116ShowTrackInfoRunnable
	implements Runnable
{
	final Audio218116 activity;
	final AudioItem val$item;
	Audio218116ShowTrackInfoRunnable(Audio218116 activity, AudioItem audioitem)
	{
		this.activity = activity;
		val$item = audioitem;
	}
	
	/**
	 * Shows the info dialog from the item alone, clearing the fields so values from an earlier
	 * track are not shown.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTitle = val$item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = val$item.description;
		// Set before showDialog(2), once every field holds this item's values.
		activity.trackInfoShowing = true;
		activity.showDialog(2);					
	}
}
