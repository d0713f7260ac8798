/*
 * Applies a TrackInfo lookup result to Audio391194. After dialog 3 is removed, the six trackInfo
 * fields are filled from the AudioItem and, when present, the result, and then dialog 2 is shown.
 */
package com.MiviVan;

final class Audio391194TrackInfoReadyListener implements TrackInfoListener {
	final Audio391194 outer;
	final AudioItem item;

	Audio391194TrackInfoReadyListener(Audio391194 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Runs before any field is changed.
		this.outer.removeDialog(3);
		this.outer.trackInfoTitle = this.item.title;
		// With no track info the fields are emptied, so nothing from a previously shown track
		// remains.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast is emptied whether or not trackInfo is null.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The fields and the flag are set before showDialog(2), so the dialog shows this item's
		// values.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
