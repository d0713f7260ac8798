/*
 * Delivers one StreamInfoTask2 load outcome to Audio391193. Success goes to showTrackInfo with the
 * AudioItem fixed at construction, and some failures are remembered in lastFailedUrl.
 */
package com.MiviVan;

final class Audio391193TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
	final Audio391193 owner;
	final AudioItem item;

	Audio391193TrackInfoLoadListener(Audio391193 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}


	@Override
	public final void onLoaded(StreamMetadata streamMetadata)
	{
		owner.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError( String definition, int errorCode)
	{
		 // Only error codes -3 and -1 record the definition. Other error codes are ignored.
		 if( errorCode == -3 || -1 == errorCode )
		{
			 owner.lastFailedUrl = definition;
		}
	}
}
