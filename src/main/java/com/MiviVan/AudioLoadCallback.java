package com.MiviVan;

/**
 * Forwards metadata results for one item to the activity.
 */
final class AudioLoadCallback implements AudioLoadListener {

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
	public final void a(StreamMetadata audioDetails) {
		activity.showTrackInfo(item, audioDetails);
	}

	@Override
	public final void a(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML. Every other code is ignored.
		switch (errorCode) { 
		case -3:
		case -1:
			activity.lastMetadataHtml = html;
			break;
		}
	}
}
