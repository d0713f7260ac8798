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
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
