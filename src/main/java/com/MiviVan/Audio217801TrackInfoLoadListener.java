/*
 * Receives a StreamInfoTask2 load result for the item val$ai on Audio217801. Metadata goes with
 * the item to showTrackInfo, and an error may record its text.
 */
package com.MiviVan;

final class Audio217801TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
    final AudioItem val$ai;
    final Audio217801 this$0;

    Audio217801TrackInfoLoadListener(Audio217801 audio217801, AudioItem audioitem) {
        this.this$0 = audio217801;
        val$ai = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        // val$ai is the item fixed at construction, so the metadata stays tied to it.
        this.this$0.showTrackInfo(val$ai, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1)
            this.this$0.lastBadHtml = s;
    }
}
