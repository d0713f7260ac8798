/*
 * Runnable that reports a failed track info lookup on Audio217775 by closing dialog 3 and showing
 * a long error toast.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio217775TrackInfoErrorRunnable implements Runnable {
    final Audio217775 owner;

    Audio217775TrackInfoErrorRunnable(final Audio217775 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden
        // behind it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
