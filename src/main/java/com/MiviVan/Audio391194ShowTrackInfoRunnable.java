/*
 * Shows Audio391194's track info dialog for one AudioItem without lookup data. Dialog 3 is
 * removed, title and description come from the item, and the remaining four fields are set to
 * empty strings.
 */
package com.MiviVan;

final class Audio391194ShowTrackInfoRunnable implements Runnable {
	final Audio391194 outer;
	final AudioItem item;

	Audio391194ShowTrackInfoRunnable(Audio391194 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The flag is set before showDialog(2), as in the callback path.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
