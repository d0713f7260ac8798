package com.MiviVan;

/**
 * Receives the results of a track metadata lookup for an audio item.
 */
final class TrackInfoLoadListener implements TrackInfoSource.Listener
{
	final Audio217787 outer;
	final AudioItem item;

	TrackInfoLoadListener(Audio217787 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public final void onStatus(String ipOrErrorStatus, int errCode)
	{
		// Only codes -3 and -1 store the text as the activity's message; any other code is
		// ignored.
		switch(errCode)
		{
		case -3:
		case -1:
			outer.trackInfoMessage = ipOrErrorStatus;
			break;
		}
	}
}
