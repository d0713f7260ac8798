/*
 * Completes a track info lookup for one AudioItem on Audio218359. It writes the item's title and
 * description and the TrackInfo's artist, album and year to the activity, then opens dialog 2.
 */
package com.MiviVan;

final class Audio218359TrackInfoReadyListener implements TrackInfoListener {
	final Audio218359 this$0;
	final AudioItem val$item;
	
	Audio218359TrackInfoReadyListener(Audio218359 activity, AudioItem item) {
	  this.this$0 = activity;
	  this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	  // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
	  this.this$0.removeDialog(3);
	  this.this$0.trackInfoTitle = this.val$item.title;
	  // Without a TrackInfo, the three lookup fields become empty strings instead of keeping an
	  // earlier track's values.
	  if (trackInfo != null) {
	    this.this$0.trackInfoArtist = trackInfo.artist;
	    this.this$0.trackInfoAlbum = trackInfo.album;
	    this.this$0.trackInfoYear = trackInfo.year;
	  } else {
	    this.this$0.trackInfoArtist = "";
	    this.this$0.trackInfoAlbum = "";
	    this.this$0.trackInfoYear = "";
	  }
	  this.this$0.trackInfoShoutcast = "";
	  this.this$0.trackInfoDescription = this.val$item.description;
	  // Set only after every field is assigned, just before dialog 2 is shown.
	  this.this$0.showingTrackInfo = true;
	  this.this$0.showDialog(2);
	}
}
