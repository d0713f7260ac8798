package com.MiviVan;

final class TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener
{
	final Audio391193 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio391193 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}


	@Override
	public final void onMetadataLoaded(StreamMetadata streamMetadata)
	{
		owner.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onLoadError( String definition, int errorCode)
	{
		 // Only error codes -3 and -1 record the definition. Other error codes are ignored.
		 if( errorCode == -3 || -1 == errorCode )
		{
			 owner.lastFailedUrl = definition;
		}
	}
}
