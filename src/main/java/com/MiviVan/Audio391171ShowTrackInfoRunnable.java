/*
 * Opens Audio391171's track info dialog for an AudioItem with no lookup result. Dialog 3 is
 * removed, the info fields take the item's title and description or empty strings, and dialog 2 is
 * shown.
 */
package com.MiviVan;

final class Audio391171ShowTrackInfoRunnable implements Runnable
{
	final Audio391171 owner;
	final AudioItem item;
	
	Audio391171ShowTrackInfoRunnable(Audio391171 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * This fills the same fields as Audio391171TrackInfoReadyListener but with no track info, so artist, album
	 * and year are always blank.
	 */
	@Override public final void run() 
	{
		owner.removeDialog(3);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
