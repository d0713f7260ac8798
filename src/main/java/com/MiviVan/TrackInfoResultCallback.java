/*
 * Handles stream-info results for one item: loaded metadata goes to owner.showTrackInfo, and only
 * error codes -3 and -1 store their info text in owner.lastBadHtml.
 */
package com.MiviVan;

final class TrackInfoResultCallback implements StreamInfoTask2.AudioLoadListener {
	final Audio218352 owner;
	final AudioItem item;

	TrackInfoResultCallback(Audio218352 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String info, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = info;
		}
	}
}
