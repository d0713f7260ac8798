/*
 * Opens Audio218359's track info dialog for an AudioItem without any lookup result. It overwrites
 * every trackInfo field so nothing from an earlier item remains, then replaces dialog 3 with
 * dialog 2.
 */
package com.MiviVan;

final class Audio218359ShowTrackInfoRunnable implements Runnable {
	final Audio218359 this$0;
	final AudioItem val$item;
	
	Audio218359ShowTrackInfoRunnable(Audio218359 activity, AudioItem item) {
	  this.this$0 = activity;
	  this.val$item = item;
	}
	
	@Override
	public final void run() {
	  // Same result as a lookup with no track info: only title and description come from the item,
	  // and the other fields are blank.
	  this.this$0.removeDialog(3);
	  this.this$0.trackInfoTitle = this.val$item.title;
	  this.this$0.trackInfoArtist = "";
	  this.this$0.trackInfoAlbum = "";
	  this.this$0.trackInfoYear = "";
	  this.this$0.trackInfoShoutcast = "";
	  this.this$0.trackInfoDescription = this.val$item.description;
	  // The flag is set before showDialog(2), matching the ready-listener path.
	  this.this$0.showingTrackInfo = true;
	  this.this$0.showDialog(2);
	}
}
