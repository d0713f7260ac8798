/*
 * Rewrites Audio391192's trackInfo fields from one AudioItem, held through this$0, and shows
 * dialog 2. It produces the same state as Audio391192TrackInfoReadyListener given a null
 * TrackInfo.
 */
package com.MiviVan;

final class Audio391192ShowTrackInfoRunnable implements Runnable {
    
    final Audio391192 this$0;
    final AudioItem item;
    
    Audio391192ShowTrackInfoRunnable(Audio391192 audio391192, AudioItem item) {
        this.this$0 = audio391192;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same steps as the track-info callback, but with no info: every field except title and
        // description is blank.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The flag is raised before showDialog(2), after every field is set.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
}
