/*
 * Turns a tag lookup result into Audio217801's track info dialog. It closes dialog 3, fills title
 * and description from val$ai and artist, album and year from the TrackInfo when present, clears
 * shoutcast and shows dialog 2.
 */
package com.MiviVan;

final class Audio217801TrackInfoReadyListener implements TrackInfoListener {
    final AudioItem val$ai;
    final Audio217801 this$0;

    Audio217801TrackInfoReadyListener(Audio217801 audio217801, AudioItem audioitem) {
        this.this$0 = audio217801;
        val$ai = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first. A null trackinfo blanks artist, album and year, so values
        // from an earlier track are not shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = val$ai.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared on every result, even when tags arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$ai.description;
        // Set only after all fields are filled.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
