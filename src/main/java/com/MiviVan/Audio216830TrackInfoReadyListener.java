/*
 * Turns a tag lookup result into Audio216830's track info dialog. It closes dialog 3, copies the
 * item's title and description plus any artist, album and year, clears the shoutcast field and
 * shows dialog 2.
 */
package com.MiviVan;

final class Audio216830TrackInfoReadyListener implements TrackInfoListener {

	final Audio216830 owner;
	final AudioItem item;

	Audio216830TrackInfoReadyListener(Audio216830 tracksList, AudioItem playTrack) {
		owner = tracksList;
		item = playTrack;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		/* Add the title, artist, album, year and description. */
		owner.trackInfoTitle = item.title;
		// With null trackInfo, artist, album and year are blank, while the title and description
		// still come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on every result, so shoutcast text shown earlier does not carry over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
