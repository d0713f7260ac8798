/*
 * Runs the no-metadata form of the track info display for Audio391184. Dialog 3 is dropped, the
 * trackInfo fields are rewritten from the item alone, and showingTrackInfo is set before dialog 2
 * opens.
 */
package com.MiviVan;

/**
 * Shows dialog 2 for the item with title and description only.
 */
final class Audio391184ShowTrackInfoRunnable implements Runnable {
    private final Audio391184 owner;
    private final AudioItem item;

    Audio391184ShowTrackInfoRunnable(Audio391184 paramAudio391184, AudioItem paramAudioItem) {
        this.owner = paramAudio391184;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Empty strings overwrite whatever a previous track left.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
