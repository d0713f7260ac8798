/*
 * Copies one AudioItem's title and description, plus artist, album and year from a TrackInfo when
 * one arrives, into the owner's info fields, then sets showingTrackInfo and shows dialog 2.
 */
package com.MiviVan;

final class Audio391171TrackInfoReadyListener implements TrackInfoListener
{
	
	final Audio391171 owner;
	
	final AudioItem item;
	
	Audio391171TrackInfoReadyListener(Audio391171 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year instead of leaving old values.
		owner.removeDialog(3);
		owner.infoTitle = item.title;
		if (trackInfo!=null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";

		}
		// Shoutcast is cleared on every call, whether or not trackInfo is null.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
