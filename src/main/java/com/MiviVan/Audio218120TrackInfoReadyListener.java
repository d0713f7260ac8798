/*
 * Turns a completed track info lookup for one AudioItem into the Audio218120 track info dialog. It
 * combines the item's own title and description with artist, album and year from the TrackInfo.
 */
package com.MiviVan;

final class Audio218120TrackInfoReadyListener implements TrackInfoListener {
    final Audio218120 this$0;
    final AudioItem val$item;

    Audio218120TrackInfoReadyListener(Audio218120 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Dialog 3 is removed before the fields are filled. A null trackInfo
     * leaves artist, album and year empty, and the shoutcast text is always cleared. All fields
     * are set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);

        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            // Values are copied as they are, so null members of a non-null TrackInfo reach the
            // activity as null, unlike in the null-TrackInfo branch.
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
