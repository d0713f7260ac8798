/*
 * Turns a tag lookup result into Audio217775's track dialog. It closes dialog 3, calls
 * access$5300, fills title and description from the item and artist, album and genre from the
 * TrackInfo when one arrived, and clears the comment. It then calls access$5100, marks the info
 * ready, calls access$5500 and shows dialog 2.
 */
package com.MiviVan;

final class Audio217775TrackInfoReadyListener implements TrackInfoListener {
    final Audio217775 owner;
    final AudioItem item;

    Audio217775TrackInfoReadyListener(final Audio217775 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.owner.removeDialog(3);
        Audio217775.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;

        // Without track info the fields are set to empty strings, so no value from an earlier
        // track remains.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            // Genre, not year, is the third tag taken from the TrackInfo here.
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }

        // The comment field is cleared on every result, even when tags arrived.
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio217775.access$5100(this.owner);
        // Marked ready only after every field is filled, and just before dialog 2 is shown.
        this.owner.trackInfoReady = true;
        Audio217775.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
