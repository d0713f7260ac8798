/*
 * Receives a StreamInfoTask2 load result for one Audio217835 item: metadata goes with the item to
 * onTaskInfoSuccess, and errors at levels -3 or -1 keep their message in badHtml.
 */
package com.MiviVan;

final class Audio217835TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
    final Audio217835 activity;
    final AudioItem item;

    Audio217835TrackInfoLoadListener(Audio217835 activity1, AudioItem audioitem)
    {
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata meta)
    {
        // The item fixed at construction is passed along, so the result stays tied to its entry.
        activity.onTaskInfoSuccess(item, meta);
    }

    @Override
    public final void onError(String errorMessage, int errorLevel)
    {
        // Only error levels -3 and -1 keep their message in badHtml. Every other level is ignored.
        if (errorLevel == -3 || errorLevel == -1)
            activity.badHtml = errorMessage;
    }
}
