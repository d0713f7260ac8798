package com.MiviVan;

final class StreamLoadListener implements StreamMetadataLoader.AudioLoadListener
{
	final Audio391171 owner;
	
	final AudioItem item;
	
	StreamLoadListener(Audio391171 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onMetadataLoaded(StreamMetadata streamInfo) 
	{
		owner.showTrackInfo(item, streamInfo);
	}

	@Override public final void onLoadResult(String html, int result) 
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
