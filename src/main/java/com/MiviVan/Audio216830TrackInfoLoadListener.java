/*
 * Receives a StreamInfoTask2 load result for one Audio216830 item. Metadata goes with the item to
 * showTrackInfo, and an error may leave its HTML in lastHtml.
 */
package com.MiviVan;

final class Audio216830TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {

	final Audio216830 owner;
	final AudioItem item;

	Audio216830TrackInfoLoadListener(Audio216830 tracksList, AudioItem playTrack) {
		owner = tracksList;
		item = playTrack;
	}

	@Override
	public final void onLoaded(StreamMetadata streamInfo) {
		// The captured item ties the metadata to the entry that started the load.
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the returned HTML in owner.lastHtml. Any other code leaves it
		// unchanged.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastHtml = html;
		}
	}

}
