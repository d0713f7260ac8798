/*
 * Bridges a StreamInfoTask2 load for one AudioItem back to Audio218118. The listener holds no
 * state beyond the activity and item it was built with, so each instance reports for that one item
 * only.
 */
package com.MiviVan;

/** Receives stream metadata for an audio item.
 */
final class Audio218118TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
    final Audio218118 owner;
    final AudioItem item;

    /** Constructor.
     *
     * @param audio Associated activity.
     * @param item Information about the requested audio item.
     */
    Audio218118TrackInfoLoadListener(final Audio218118 audio, final AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata md) {
        // The captured item travels with the metadata, because this callback is handed only the
        // StreamMetadata.
        this.owner.showTrackInfo(this.item, md);
    }

    @Override
    public final void onError(final String info, final int error) {
        // Only errors -3 and -1 keep the info text in lastHtml. Other errors are dropped.
        if (error == -3 || error == -1) {
            this.owner.lastHtml = info;
        }
    }

}
