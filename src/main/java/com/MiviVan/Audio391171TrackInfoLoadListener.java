/*
 * Reports one StreamInfoTask2 load result for the captured AudioItem to Audio391171. Metadata goes
 * to showTrackInfo with that item, and certain failures keep the returned html on the activity.
 */
package com.MiviVan;

final class Audio391171TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
	final Audio391171 owner;
	
	final AudioItem item;
	
	Audio391171TrackInfoLoadListener(Audio391171 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onLoaded(StreamMetadata streamInfo) 
	{
		owner.showTrackInfo(item, streamInfo);
	}

	@Override public final void onError(String html, int result) 
	{
		// Only result codes -3 and -1 keep the returned html in owner.lastFailedHtml. Other codes
		// leave the previous value.
		if (result==-3
				|| result==-1)
		{
			owner.lastFailedHtml = html;
		}
	}
}
