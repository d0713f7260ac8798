/*
 * Failure path of an Audio391184 track info lookup: closes dialog 3 and shows a long toast,
 * leaving every trackInfo field unchanged.
 */
package com.MiviVan;

import android.content.Context;
import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure to the user.
 */
final class Audio391184TrackInfoErrorRunnable implements Runnable {
    private final Audio391184 owner;

    Audio391184TrackInfoErrorRunnable(Audio391184 paramAudio391184) {
        this.owner = paramAudio391184;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The cast at the makeText call requires the owner to be a Context.
        Object localObject = this.owner;
        int i = R.string.unable_to_get_track_info;
        // Duration 1 is Toast.LENGTH_LONG.
        localObject = Toast.makeText((Context) localObject, i, 1);
        ((Toast) localObject).show();
    }
}
