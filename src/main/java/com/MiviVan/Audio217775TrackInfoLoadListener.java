/*
 * Receives a StreamInfoTask2 load result for one Audio217775 item. Success goes with the item
 * through access$3300, and an error with code -3 or -1 leaves its message in streamError.
 */
package com.MiviVan;

final class Audio217775TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
    final Audio217775 owner;

    final AudioItem item;

    Audio217775TrackInfoLoadListener(final Audio217775 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        // Passes the item together with its metadata back to the owner.
        Audio217775.access$3300(this.owner, this.item, metadata);
    }

    /**
     * Only codes -3 and -1 record the message on the owner; every other code is ignored.
     */
    @Override
    public final void onError(final String message, final int audioLink) {
        if (audioLink != -3 && audioLink != -1) {
            return;
        }

        // Overwrites any earlier message; nothing in this listener clears it.
        this.owner.streamError = message;
    }
}
