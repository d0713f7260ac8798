package com.MiviVan;

/** Receives stream metadata for an audio item.
 */
final class MetadataLoadListener implements StreamMetadataLoader.AudioLoadListener {
    final Audio218118 owner;
    final AudioItem item;

    /** Constructor.
     *
     * @param audio Associated activity.
     * @param item Information about the requested audio item.
     */
    MetadataLoadListener(final Audio218118 audio, final AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata md) {
        Audio218118.showTrackInfo(this.owner, this.item, md);
    }

    @Override
    public final void onError(final String info, final int error) {
        // Only errors -3 and -1 keep the info text in lastHtml. Other errors are dropped.
        if (error == -3 || error == -1) {
            this.owner.lastHtml = info;
        }
    }

}
