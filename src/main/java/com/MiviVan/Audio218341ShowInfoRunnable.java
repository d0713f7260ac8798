/*
 * Closes dialog 3 and fills the outer object's track-info fields from the item alone, with artist,
 * album, year and shoutcast set to empty strings, then marks the info as showing and opens dialog
 * 2.
 */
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
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		
		// 2: track info dialog
		outer.showDialog(2);
	}
}
