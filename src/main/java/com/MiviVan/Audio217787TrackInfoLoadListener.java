/*
 * Routes a StreamInfoTask2 load for one Audio217787 item: metadata goes with the item to
 * showTrackInfo, and errors -3 or -1 store their text in lastFailedUrl.
 */
package com.MiviVan;

/**
 * Receives the results of a track metadata lookup for an audio item.
 */
final class Audio217787TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
	final Audio217787 outer;
	final AudioItem item;

	Audio217787TrackInfoLoadListener(Audio217787 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		// The item captured at construction is passed back, so the result stays tied to its entry.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String ipOrErrorStatus, int errCode)
	{
		// Only codes -3 and -1 store the text as the activity's last failed URL; any other code is
		// ignored.
		switch(errCode)
		{
		case -3:
		case -1:
			outer.lastFailedUrl = ipOrErrorStatus;
			break;
		}
	}
}
