/*
 * Listener that receives a TrackInfo for one Audio217787 item and rebuilds that activity's track
 * info fields before showing dialog 2 in place of dialog 3.
 */
package com.MiviVan;

/**
 * Copies the retrieved track info into the activity's fields and shows the track info dialog.
 * Missing info leaves the fields empty.
 */
final class Audio217787TrackInfoDialogListener implements TrackInfoListener
{
	final Audio217787 outer;
	final AudioItem item;

	Audio217787TrackInfoDialogListener(Audio217787 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo imageAndResult)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);

		outer.trackInfoTitle = item.title;
		// Title and description always come from the item; a null result leaves the other fields
		// empty.
		if(imageAndResult != null)
		{
			outer.trackInfoArtist = imageAndResult.artist;
			outer.trackInfoYear = imageAndResult.year;
			outer.trackInfoAlbum = imageAndResult.album;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoYear = "";
			outer.trackInfoAlbum = "";
		}
		// Shoutcast text is cleared on every result, even when tags arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Set just before showDialog(2), once all fields hold this item's values.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
