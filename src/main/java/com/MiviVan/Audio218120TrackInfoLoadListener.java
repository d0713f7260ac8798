/*
 * Routes the result of a StreamInfoTask2 load for one AudioItem to Audio218120. Metadata goes to
 * showTrackInfo with the captured item, and a failure may leave its URL in lastFailedUrl.
 */
package com.MiviVan;

/**
 * Only codes -3 and -1 record the URL; any other error code is ignored.
 */
final class Audio218120TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
    final Audio218120 this$0;
    final AudioItem val$item;

    Audio218120TrackInfoLoadListener(Audio218120 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3) || (code == -1)) {
            this$0.lastFailedUrl = url;
        }
    }
}
