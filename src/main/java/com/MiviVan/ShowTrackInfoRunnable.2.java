package com.MiviVan;

/**
 * Fills the fields from the item alone, blanking artist, album, year and shoutcast, then shows
 * dialog 2.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio391188 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio391188 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio391188.dismissTrackInfoLoading(activity);
        Audio391188.clearTrackInfoFields(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio391188.updateTrackInfoLabels(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
