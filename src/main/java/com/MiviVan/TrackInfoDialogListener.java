package com.MiviVan;

/**
 * Copies the retrieved track info into the activity's fields and shows the track info dialog.
 * Missing info leaves the fields empty.
 */
final class TrackInfoDialogListener implements TrackInfoCallback
{
	final Audio217787 outer;
	final AudioItem item;

	TrackInfoDialogListener(Audio217787 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo imageAndResult)
	{
		// Dialog 3 is removed and loading is stopped before the fields are filled and dialog 2 is
		// shown.
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();

		outer.infoTitle = item.title;
		// Title and description always come from the item; a null result leaves the other fields
		// empty.
		if(imageAndResult != null)
		{
			outer.infoArtist = imageAndResult.artist;
			outer.infoAlbumArtist = imageAndResult.albumArtist;
			outer.infoAlbum = imageAndResult.album;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbumArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoReady = true;
		outer.updateTrackInfoViews();
		outer.showDialog(2);
	}
}
