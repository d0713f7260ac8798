package com.MiviVan;

final class TrackInfoFallback implements Runnable
{
	final Audio391171 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio391171 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * This fills the same fields as TrackInfoLoadListener but with no track info, so artist, album
	 * and year are always blank.
	 */
	@Override public final void run() 
	{
		owner.removeDialog(3);
		owner.surrenderWakeLock();
		owner.requestWakeLock();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
