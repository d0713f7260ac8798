package com.MiviVan;

final class MetadataCallback implements TrackInfoCallback {

	final Audio216830 owner;
	final AudioItem item;

	MetadataCallback(Audio216830 tracksList, AudioItem playTrack) {
		owner = tracksList;
		item = playTrack;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Old values are cleared first so nothing from a previous track remains.
		owner.removeDialog(3);
		owner.clearTrackInfo();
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		// Runs after every field is assigned, just before dialog 2 is shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
