/*
 * Receives one StreamInfoTask2 load outcome for Audio391194. Metadata is passed with the AudioItem
 * fixed at construction to showTrackInfo, and error text for selected codes goes to lastBadHtml.
 */
package com.MiviVan;

final class Audio391194TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
	final Audio391194 outer;
	final AudioItem item;

	Audio391194TrackInfoLoadListener(Audio391194 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata streamInfo) {
		this.outer.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL in lastBadHtml. Any other code leaves it unchanged.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = url;
	}
}
