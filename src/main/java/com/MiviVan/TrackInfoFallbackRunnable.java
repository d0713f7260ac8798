/*
 * Fills the owner's track-info fields from the item alone, with its title and description and
 * blanks for the rest, then removes dialog 3 and shows dialog 2.
 */
package com.MiviVan;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio218352 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio218352 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
