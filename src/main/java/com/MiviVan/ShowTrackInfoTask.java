package com.MiviVan;

/**
 * Shows the track info dialog for an audio item without any retrieved details.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audio217787 outer;
	final AudioItem item;

	ShowTrackInfoTask(Audio217787 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		// Views are refreshed here before the fields are set and applyTrackInfo runs.
		outer.updateTrackInfoViews();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbumArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
