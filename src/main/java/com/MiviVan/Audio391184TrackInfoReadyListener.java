/*
 * Turns a TrackInfo lookup result into Audio391184's trackInfo fields. Title and description
 * always come from the AudioItem given at construction, and artist, album and year come from the
 * result when it is present.
 */
package com.MiviVan;

/**
 * Fills the track info fields for the item, then shows dialog 2 in place of dialog 3.
 */
final class Audio391184TrackInfoReadyListener implements TrackInfoListener {
    private final Audio391184 owner;
    private final AudioItem item;

    Audio391184TrackInfoReadyListener(Audio391184 paramAudio391184, AudioItem paramAudioItem) {
        this.owner = paramAudio391184;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (paramTrackInfo != null) {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, so it never keeps a previous value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag and all six fields are written before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
