package com.MiviVan;

final class Audio218341ShowInfoRunnable
	implements Runnable
{
	final Audio218341 outer;
	final AudioItem item;
	
	Audio218341ShowInfoRunnable(Audio218341 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// 3: loading dialog
		outer.removeDialog(3);
		
		Audio218341.resetTrackInfo(outer);
		// Here the layout is updated before the fields are filled and before showingTrackInfo is
		// set.
		Audio218341.updateTrackInfoLayout(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio218341.populateTrackInfo(outer);
		
		outer.showingTrackInfo = true;
		
		// 2: track info dialog
		outer.showDialog(2);
	}
}
