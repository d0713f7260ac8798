/*
 * Handles a TrackInfo result for the captured item: closes dialog 3, takes title and description
 * from the item and artist, album and year from the result, then marks track info as showing and
 * opens dialog 2.
 */
package com.MiviVan;

final class Audio218341TrackInfoListener
	implements TrackInfoListener
{
	final Audio218341 outer;
	final AudioItem item;
	
	Audio218341TrackInfoListener(Audio218341 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// 3: loading dialog
		outer.removeDialog(3);
		
		outer.trackInfoTitle = item.title;
		
		// A null result gives empty strings, not nulls, for the three fields.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		
		// 2: track info dialog
		outer.showDialog(2);
	}
}
