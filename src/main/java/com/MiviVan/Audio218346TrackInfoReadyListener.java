/*
 * Finishes a track info lookup for one AudioItem on Audio218346. Dialog 3 is removed, and the
 * item's title and description plus the TrackInfo's artist, album and year are written to the
 * activity. Dialog 2 opens only after every field is written.
 */
package com.MiviVan;

/**
 * Anonymous class to handle a track info callback,
 * showing the track info dialog.
 */
final class Audio218346TrackInfoReadyListener implements TrackInfoListener {

	final Audio218346 this$0;
	
	final AudioItem val$audioItem;

	Audio218346TrackInfoReadyListener(Audio218346 audio218346, AudioItem audioitem) {
		this.this$0 = audio218346;
		this.val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3); // progress dialog
		this$0.trackInfoTitle = val$audioItem.title;
		// With no track info, artist, album and year are blanked so values from a previous track
		// do not show.
		if (trackInfo != null) {
			// These are copied unchanged, so a null member of a present TrackInfo stays null on
			// the activity.
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		// The flag is set before the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2); // show track info
	}
}
