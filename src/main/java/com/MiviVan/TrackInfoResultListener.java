/*
 * Fills the activity's track-info fields for one AudioItem once track info arrives, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item, and the shoutcast field
 * is always cleared. Artist, album and year come from the result, or are blanked when it is null,
 * so no field keeps a value from an earlier call.
 */
package com.MiviVan;

final class TrackInfoResultListener implements TrackInfoListener {

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	final AudioItem item;
	final Audio391191 activity;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	TrackInfoResultListener(Audio391191 audio391191, AudioItem audioItem) {
		activity = audio391191;
		item = audioItem;
	}

	///////////////////////////////////////////////////////////////////////////
	// Public TrackInfoResultListener methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields change, and dialog 2 is shown last, once every
		// field it may read is set.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
