package com.MiviVan;

/**
 * Shows the item's own title and description with no looked-up details. The view is refreshed
 * right after clearing, before the fields are filled.
 */
final class TrackInfoFallback implements Runnable {

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	final AudioItem item;
	final Audio391191 activity;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	TrackInfoFallback(Audio391191 audio391191, AudioItem audioItem) {
		activity = audio391191;
		item = audioItem;
	}

	///////////////////////////////////////////////////////////////////////////
	// Public TrackInfoFallback methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio391191.clearTrackInfoFields(activity);
		Audio391191.updateTrackInfoView(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio391191.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
