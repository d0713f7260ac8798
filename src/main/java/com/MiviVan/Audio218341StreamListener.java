/*
 * Passes a StreamInfoTask2 result back to the outer object: metadata goes to showTrackInfo with
 * the item captured at construction, and an error may record its url in lastHtml.
 */
package com.MiviVan;

final class Audio218341StreamListener
	implements StreamInfoTask2.AudioLoadListener
{
	final Audio218341 outer;
	final AudioItem item;
	
	Audio218341StreamListener(Audio218341 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int mime)
	{
		// only the codes -1 and -3 keep the text
		if (mime == -1 || mime == -3)
		{
			outer.lastHtml = url;
		}
	}
}
