/*
 * Handles a finished track info lookup for one AudioItem on Audio218352 as a TrackInfoListener. It
 * turns the lookup into the activity's track info dialog, using the item's title and description
 * and the lookup's artist, album and year.
 */
package com.MiviVan;

final class Audio218352TrackInfoLoadListener implements TrackInfoListener {
	final Audio218352 owner;
	final AudioItem item;

	Audio218352TrackInfoLoadListener(Audio218352 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Removes dialog 3, then fills the track fields. A null info leaves artist, album and year
	 * empty. The text is applied before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			// These are copied unchanged, so null members of a present TrackInfo stay null.
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
