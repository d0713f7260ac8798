/*
 * Runnable that shows Audio217801's track info dialog 2 for an item without tag data. It closes
 * dialog 3, takes title and description from val$ai and blanks artist, album, year and shoutcast.
 */
package com.MiviVan;

final class Audio217801ShowTrackInfoRunnable implements Runnable {
    final AudioItem val$ai;
    final Audio217801 this$0;

    Audio217801ShowTrackInfoRunnable(Audio217801 audio217801, AudioItem audioitem) {
        this.this$0 = audio217801;
        val$ai = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$ai.description;
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
