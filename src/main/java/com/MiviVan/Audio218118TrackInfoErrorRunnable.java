/*
 * Failure handler for a track info request on Audio218118: dialog 3 is removed and a long toast
 * with the unable_to_get_track_info text is shown. The activity's trackInfo fields and
 * showingTrackInfo stay as they were.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218118TrackInfoErrorRunnable implements Runnable {
    final Audio218118 owner;

    /** Constructor.
     *
     * @param audio Associated activity.
     */
    Audio218118TrackInfoErrorRunnable(final Audio218118 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void run() {
        final Audio218118 that = this.owner;

        // Remove the 'wait' dialog from the screen.
        that.removeDialog(3);

        // Shown after the wait dialog is removed, so the failure message is not hidden behind it.
        final Toast t = Toast.makeText(that, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }

}
