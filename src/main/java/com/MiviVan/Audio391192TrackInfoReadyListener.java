/*
 * Applies a TrackInfo lookup result to Audio391192 for one AudioItem. Title and description come
 * from the item, and artist, album and year from the result if present, followed by
 * showingTrackInfo and dialog 2.
 */
package com.MiviVan;

final class Audio391192TrackInfoReadyListener implements TrackInfoListener {
    
    final Audio391192 this$0;
    final AudioItem item;
    
    Audio391192TrackInfoReadyListener(Audio391192 audio391192, AudioItem item) {
        this.this$0 = audio391192;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no earlier track's values show.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Raised only after all six fields are written, right before dialog 2 opens.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
}
