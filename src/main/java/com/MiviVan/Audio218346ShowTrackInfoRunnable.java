/*
 * Opens Audio218346's track info dialog from an AudioItem alone, with no lookup result. Title and
 * description come from the item, and the artist, album, year and shoutcast fields are emptied so
 * an earlier track's values are replaced.
 */
package com.MiviVan;

final class Audio218346ShowTrackInfoRunnable implements Runnable {

	final Audio218346 this$0;
	
	final AudioItem val$audioItem;

	Audio218346ShowTrackInfoRunnable(Audio218346 audio218346, AudioItem audioitem) {
		this.this$0 = audio218346;
		this.val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3); // progress dialog
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2); // show track info
	}
}
