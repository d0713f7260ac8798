/*
 * Receives one StreamInfoTask2 load result for the AudioItem captured at construction and reports
 * it to Audio218347. Metadata is handed to showTrackInfo together with that item.
 */
package com.MiviVan;

final class Audio218347TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
    Audio218347TrackInfoLoadListener(Audio218347 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        // No dialog is removed or shown here.
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
    	// Only codes -3 and -1 keep the HTML on the activity; any other error is dropped with no
    	// further callback.
    	if(errorCode==-3 || errorCode==-1) {
    		activity.lastBadHtml = html;
    	}
    }

    private final Audio218347 activity;
    private AudioItem item;
}
