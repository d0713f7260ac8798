/*
 * Shows the Audio218120 track info dialog for an AudioItem using only the item's title and
 * description. Dialog 3 is closed, the other four trackInfo fields are emptied, showingTrackInfo
 * is set and dialog 2 opens.
 */
package com.MiviVan;

final class Audio218120ShowTrackInfoRunnable
        implements Runnable {
    final Audio218120 this$0;
    final AudioItem val$item;

    Audio218120ShowTrackInfoRunnable(Audio218120 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Same result as a null trackInfo.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
