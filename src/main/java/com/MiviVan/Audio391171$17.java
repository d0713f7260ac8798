package com.MiviVan;

final class TrackInfoLoadListener implements TrackInfoListener
{
	
	final Audio391171 owner;
	
	final AudioItem item;
	
	TrackInfoLoadListener(Audio391171 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year instead of leaving old values.
		owner.removeDialog(3);
		owner.surrenderWakeLock();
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
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		// The wake lock is released above and requested again here, while dialog 2 is shown.
		owner.requestWakeLock();
		owner.showDialog(2);
	}

}
