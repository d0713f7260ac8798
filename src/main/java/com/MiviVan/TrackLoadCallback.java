/*
 * Passes a StreamInfoTask2 result to the Audio391188 activity: metadata is shown for the item
 * given at construction, and the error string is stored as lastBadUrl only for codes -3 and -1.
 */
package com.MiviVan;

final class TrackLoadCallback implements StreamInfoTask2.AudioLoadListener {
    final Audio391188 activity;

    final AudioItem item;

    TrackLoadCallback(Audio391188 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata meta) {
        activity.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String error, int errCode) {
        if (errCode == -3 || errCode == -1) {
            activity.lastBadUrl = error;
        }
    }
}
