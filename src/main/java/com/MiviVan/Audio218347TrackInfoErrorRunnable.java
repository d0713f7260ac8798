/*
 * Failure handler of an Audio218347 track info request: dialog 3 goes away and a long toast
 * reports the failure. No trackInfo field changes.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218347TrackInfoErrorRunnable
    implements Runnable
{

    Audio218347TrackInfoErrorRunnable(Audio218347 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3, just as both success paths do.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio218347 activity;
}
