/*
 * Listener for one StreamInfoTask2 load on behalf of Audio218346, tied to the AudioItem it was
 * built with. On success it forwards that item and the metadata to showTrackInfo.
 */
package com.MiviVan;

final class Audio218346TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {

	final Audio218346 this$0;
	
	final AudioItem val$audioItem;

	Audio218346TrackInfoLoadListener(Audio218346 audio218346, AudioItem audioitem) {
		this.this$0 = audio218346;
		this.val$audioItem = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		this$0.showTrackInfo(val$audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml. All other codes are ignored.
		switch (errorCode) {
		case -3:
		// Case -3 has no break, so it falls through to this shared assignment.
		case -1:
			this$0.lastBadHtml = html;
		}
	}
}
