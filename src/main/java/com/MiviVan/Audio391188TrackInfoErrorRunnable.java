/*
 * Failure path of an Audio391188 track info lookup, the counterpart of
 * Audio391188ShowTrackInfoRunnable and Audio391188TrackInfoDialogListener; showingTrackInfo is not
 * set.
 */
package com.MiviVan;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; no track info fields change.
 */
final class Audio391188TrackInfoErrorRunnable implements Runnable {
    final Audio391188 activity;

    Audio391188TrackInfoErrorRunnable(Audio391188 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
