/*
 * Applies a TrackInfo lookup result to Audio391188. Dialog 3 is removed, the item's title and
 * description plus the result's artist, album and year fill the trackInfo fields, and dialog 2 is
 * shown.
 */
package com.MiviVan;

final class Audio391188TrackInfoDialogListener implements TrackInfoListener {
    final Audio391188 activity;

    final AudioItem item;

    Audio391188TrackInfoDialogListener(Audio391188 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Runs first, before any field is changed.
        activity.removeDialog(3);

        activity.trackInfoTitle = item.title;

        // A null result still shows dialog 2, with artist, album and year blank.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Shoutcast is emptied on every call regardless of the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
