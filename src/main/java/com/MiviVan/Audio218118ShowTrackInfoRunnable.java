/*
 * Opens the track info dialog of Audio218118 for an AudioItem without any lookup result. Dialog 3
 * is removed, the activity's trackInfo fields take the item's title and description with the rest
 * set to empty strings, and dialog 2 is shown.
 */
package com.MiviVan;

final class Audio218118ShowTrackInfoRunnable implements Runnable {
    final Audio218118 owner;
    final AudioItem item;

    /** Constructor.
     *
     * @param audio Associated activity.
     * @param item Information about the requested audio item.
     */
    Audio218118ShowTrackInfoRunnable(final Audio218118 audio, final AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        final AudioItem item = this.item;
        final Audio218118 that = this.owner;

        // Remove the 'wait' dialog from the screen.
        that.removeDialog(3);

        // This path has no track info, so only the item's title and description are shown.
        that.trackInfoTitle = item.title;
        // These are empty strings rather than null, so values left from an earlier item are
        // overwritten.
        that.trackInfoArtist = "";
        that.trackInfoAlbum = "";
        that.trackInfoYear = "";
        that.trackInfoShoutcast = "";
        that.trackInfoDescription = item.description;

        // The fields are set before the dialog is shown, so it opens with these values.
        that.showingTrackInfo = true;
        // Track info dialog.
        that.showDialog(2);
    }

}
