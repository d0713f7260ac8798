package com.MiviVan;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio391188 activity;

    final AudioItem item;

    TrackInfoDialogListener(Audio391188 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        activity.removeDialog(3);
        Audio391188.dismissTrackInfoLoading(activity);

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

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio391188.updateTrackInfoLabels(activity);
        activity.showingTrackInfo = true;
        // Here fields are cleared after the labels are updated; ShowTrackInfoRunnable clears them
        // before.
        Audio391188.clearTrackInfoFields(activity);
        activity.showDialog(2);
    }
}
