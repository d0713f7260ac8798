/*
 * Completes a track info lookup for one AudioItem on Audio218118. It writes the title and
 * description from the item, and artist, album and year from the TrackInfo when one arrives. It
 * then sets showingTrackInfo and opens dialog 2. Dialog 3 is always removed first.
 */
package com.MiviVan;

/** Shows the track info dialog once the requested track info is available.
 */
final class Audio218118TrackInfoReadyListener implements TrackInfoListener {
    final Audio218118 owner;
    final AudioItem item;

    /** Constructor.
     *
     * @param audio Associated activity.
     * @param item Information about the requested audio item.
     */
    Audio218118TrackInfoReadyListener(final Audio218118 audio, final AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The locals only shorten the accesses below, since both fields are final.
        final AudioItem item = this.item;
        final Audio218118 that = this.owner;

        // Remove the 'wait' dialog from the screen.
        that.removeDialog(3);

        that.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (trackInfo != null) {
            // These are copied as given, so a TrackInfo with null members passes those nulls
            // through unchanged.
            that.trackInfoArtist = trackInfo.artist;
            that.trackInfoAlbum = trackInfo.album;
            that.trackInfoYear = trackInfo.year;
        }
        else {
            that.trackInfoArtist = "";
            that.trackInfoAlbum = "";
            that.trackInfoYear = "";
        }
        // The Shoutcast field is always blank for this path.
        that.trackInfoShoutcast = "";
        that.trackInfoDescription = item.description;

        // The fields are filled before the dialog is shown, so it opens with the new
        // track's values.
        that.showingTrackInfo = true;
        // Track info dialog.
        that.showDialog(2);
    }

}
