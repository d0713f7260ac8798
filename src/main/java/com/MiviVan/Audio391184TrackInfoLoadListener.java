/*
 * Receives the result of a StreamInfoTask2 load for one AudioItem on behalf of Audio391184.
 * onLoaded forwards the metadata, together with that item, to the owner's showTrackInfo, and
 * onError may store the message in the owner's lastBadHtml.
 */
package com.MiviVan;

/**
 * Keeps the target item so track info can be shown for it once metadata arrives.
 */
final class Audio391184TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
    private final Audio391184 owner;
    private final AudioItem item;

    Audio391184TrackInfoLoadListener(Audio391184 paramAudio391184, AudioItem paramAudioItem) {
        this.owner = paramAudio391184;
        this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata paramStreamMetadata) {
        AudioItem localAudioItem = this.item;
        // The item is the one fixed at construction, so each lookup needs its own listener.
        owner.showTrackInfo(localAudioItem, paramStreamMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        int i = -3;
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (paramInt != i) {
            i = -1;
            if (paramInt != i) {
                return;
            }
        }
        // Holds only the most recent such message.
        owner.lastBadHtml = paramString;
    }
}
