/*
 * Failure handler for a track info request on Audio218120. It swaps dialog 3 for a message toast.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218120TrackInfoErrorRunnable implements Runnable {
    final Audio218120 this$0;

    Audio218120TrackInfoErrorRunnable(Audio218120 audio) {
        this.this$0 = audio;
    }

    /**
     * Dismisses dialog 3 and replaces it with a long toast; no track info fields change.
     */
    @Override
    @SuppressWarnings("deprecation")
	public final void run() {
        // removeDialog is a deprecated Activity method, which the deprecation suppression on run
        // covers.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
