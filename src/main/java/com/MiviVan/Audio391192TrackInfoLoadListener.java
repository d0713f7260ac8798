/*
 * Passes one StreamInfoTask2 load outcome to Audio391192: metadata to showTrackInfo with the item
 * fixed at construction, and error text possibly to lastBadHtml.
 */
package com.MiviVan;

final class Audio391192TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {

	final Audio391192 this$0;
	final AudioItem item;

	Audio391192TrackInfoLoadListener(Audio391192 audio391192, AudioItem item) {
		this.this$0 = audio391192;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata info) {
		this$0.showTrackInfo(item, info);
	}

	/**
	 * Codes -1 and -3 keep the failing stream URL in lastBadHtml; any other code discards it.
	 */
	@Override
	public final void onError(String bufHtml, int error) {
		boolean ignoreBadHtml;
		switch (error) {
		case(-1):
		case(-3):
			ignoreBadHtml = true;
			break;
		default:
			ignoreBadHtml = false; break;
		}
		// Example: error -3 stores bufHtml; error 0 sets the flag false and leaves lastBadHtml as
		// it was.
		if (ignoreBadHtml) {
			this$0.lastBadHtml = bufHtml;
		}
	}

}
