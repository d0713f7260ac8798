/*
 * Runnable used on Audio216830 when no tag data is available: it closes dialog 3, puts the item's
 * text into the track info fields and shows dialog 2.
 */
package com.MiviVan;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and shoutcast
 * fields are left empty.
 */
final class Audio216830ShowTrackInfoRunnable implements Runnable {

	final Audio216830 owner;
	final AudioItem item;

	Audio216830ShowTrackInfoRunnable(Audio216830 tracksList, AudioItem playTrack) {
		owner = tracksList;
		item = playTrack;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		/* Add the title and description, leave the other fields empty. */
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Set before showDialog(2), in the same order as the ready listener.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
