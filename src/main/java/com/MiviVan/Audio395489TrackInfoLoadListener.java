/*
 * Routes one StreamInfoTask2 load outcome for Audio395489. Metadata reaches showTrackInfo paired
 * with the AudioItem given at construction, and error text for selected codes is kept in
 * lastBadHtml.
 */
package com.MiviVan;

final
class Audio395489TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
	final Audio395489
	audio;

	final AudioItem
	item;

	Audio395489TrackInfoLoadListener(Audio395489 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int errorCode)
	{
		// Only codes -3 and -1 keep the error text; any other code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = error;
		}
	}
}
