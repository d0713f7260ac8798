/*
 * Shows Audio391191's track info for an AudioItem without lookup data. run swaps dialog 3 for
 * dialog 2 after rewriting the owner's trackInfo fields and raising showingTrackInfo.
 */
package com.MiviVan;

/**
 * Shows the item's own title and description with no looked-up details.
 */
final class Audio391191TrackInfoFallback implements Runnable {

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	final AudioItem item;
	/**
	 * Target of every write in run; held for the runnable's lifetime.
	 */
	final Audio391191 activity;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	Audio391191TrackInfoFallback(Audio391191 audio391191, AudioItem audioItem) {
		activity = audio391191;
		item = audioItem;
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Audio391191TrackInfoFallback methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public final void run() {
		// Dialog 3 goes before any field changes.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast become empty strings, never the previous track's
		// values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
