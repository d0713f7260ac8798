/*
 * Lets Audio391188 show its track info dialog for an AudioItem when no lookup result is used,
 * producing the same field state as Audio391188TrackInfoDialogListener given a null result.
 */
package com.MiviVan;

/**
 * Fills the fields from the item alone, blanking artist, album, year and shoutcast, then shows
 * dialog 2.
 */
final class Audio391188ShowTrackInfoRunnable implements Runnable {
    final Audio391188 activity;

    final AudioItem item;

    Audio391188ShowTrackInfoRunnable(Audio391188 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before any field is written.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
