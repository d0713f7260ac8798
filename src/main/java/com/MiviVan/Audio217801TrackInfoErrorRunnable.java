/*
 * Runnable that reports a failed track info lookup on Audio217801: dialog 3 closes and a toast
 * replaces the info dialog.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio217801TrackInfoErrorRunnable implements Runnable {
    final Audio217801 this$0;

    Audio217801TrackInfoErrorRunnable(Audio217801 audio217801) {
        this.this$0 = audio217801;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed before the toast. Duration 1 is the long toast length.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
