/*
 * Receives one StreamInfoTask2 load outcome for Audio394740 and the AudioItem given at
 * construction. It forwards metadata to showTrackInfo and may store error text in lastBadHtml.
 */
package com.MiviVan;

final class Audio394740TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
	final Audio394740 outer;
	final AudioItem item;

	Audio394740TrackInfoLoadListener(Audio394740 audio394740, AudioItem audioitem)
	{
		outer = audio394740;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata)
	{
		// Passes the metadata on together with the item this listener was created for.
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
