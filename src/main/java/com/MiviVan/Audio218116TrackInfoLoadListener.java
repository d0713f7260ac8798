/*
 * Receives one StreamInfoTask2 load result for the AudioItem captured at construction and reports
 * it to Audio218116. Loaded metadata goes to showTrackInfo together with that item.
 */
package com.MiviVan;

/**
 * Stream info listener that remembers the URL of a load that failed
 * with result code -3 or -1.
 * 
 * @see Audio218116
 * 
 */
final class Audio218116TrackInfoLoadListener
	implements StreamInfoTask2.AudioLoadListener 
{
	/**
	 * Only result codes -3 and -1 set lastBadUrl. Other errors are ignored.
	 */
	final Audio218116 activity;
	final AudioItem val$item;
	Audio218116TrackInfoLoadListener(Audio218116 activity, AudioItem audioitem) 
	{
		this.activity = activity;
		val$item = audioitem;
	}
	
	@Override
	public final void onLoaded(StreamMetadata result) 
	{
		// No dialog is removed or shown here.
		activity.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String url, int resultCode) 
	{
		if (resultCode == -3 || resultCode == -1)
		{
			activity.lastBadUrl = url;
		}
	}
}
