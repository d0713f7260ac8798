/*
 * Listener for one StreamInfoTask2 load on behalf of Audio218359. It is bound to the AudioItem
 * given at construction, which is the item every success reports.
 */
package com.MiviVan;

/**
 * Passes stream metadata for the captured item back to the activity.
 */
final class Audio218359TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
	final Audio218359 this$0;
	final AudioItem val$item;
	
	Audio218359TrackInfoLoadListener(Audio218359 activity, AudioItem item) {
	  this.this$0 = activity;
	  this.val$item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata metadata) {
	  // No dialog is removed or shown here.
	  this.this$0.showTrackInfo(this.val$item, metadata);
	}
	
	@Override
	public final void onError(String message, int code) {
	  // Only codes -3 and -1 record the message; other codes are ignored.
	  if ((code == -3) || (code == -1))
	    this.this$0.lastBadHtml = message;
	}
}
