/*
 * Reports one StreamInfoTask2 load for the captured AudioItem to Audio218354, forwarding the
 * metadata to showTrackInfo together with that item.
 */
package com.MiviVan;

final class Audio218354TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
	final Audio218354 activity;

	final AudioItem item;

	Audio218354TrackInfoLoadListener(Audio218354 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata)
	{
		// No dialog is removed or shown here.
		activity.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 keep the message, as lastErrorHtml. All other statuses are
		// ignored.
		if (status == -3 || status == -1)
		{
			activity.lastErrorHtml = message;
			return;
		}
	}
}
