/*
 * Carries one StreamInfoTask2 load outcome for the captured AudioItem back to Audio218351. Loaded
 * metadata goes to showTrackInfo with that item, and some failures leave the returned page in
 * lastHtml.
 */
package com.MiviVan;

final class Audio218351TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
    final Audio218351 owner;
    final AudioItem item;

    Audio218351TrackInfoLoadListener(Audio218351 audio, AudioItem audioItem)
    {
      super();
      owner = audio;
      item = audioItem;
    }

    @Override
	public final void onLoaded(StreamMetadata streamInfo)
    {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
	public final void onError(String htmlPage, int htmlStatus)
    {
        // Only statuses -3 and -1 store the page in owner.lastHtml. Other statuses keep the
        // earlier value.
        if (htmlStatus == -3 || htmlStatus == -1)
            owner.lastHtml = htmlPage;
    }
}
