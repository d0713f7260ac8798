/*
 * Passes the result of a StreamInfoTask2 lookup for one AudioItem to the Audio391191 activity:
 * loaded metadata is shown through showTrackInfo together with the item this callback was created
 * for.
 */
package com.MiviVan;

final class AudioLoadCallback implements StreamInfoTask2.AudioLoadListener {

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	final AudioItem item;
	final Audio391191 activity;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	AudioLoadCallback(Audio391191 audio391191, AudioItem audioItem) {
		activity = audio391191;
		item = audioItem;
	}

	///////////////////////////////////////////////////////////////////////////
	// Public AudioLoadCallback methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public final void onLoaded(StreamMetadata audioDetails) {
		activity.showTrackInfo(item, audioDetails);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the stream URL. Every other code is ignored.
		switch (errorCode) { 
		case -3:
		case -1:
			// The html text from the failed lookup is kept on the activity; the activity is not
			// otherwise told of the error.
			activity.lastMetadataHtml = html;
			break;
		}
	}
}
