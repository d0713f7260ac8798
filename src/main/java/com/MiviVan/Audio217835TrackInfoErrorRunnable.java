/*
 * Runnable that reports a failed track info lookup on Audio217835 by closing dialog 3 and showing
 * a long toast.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio217835TrackInfoErrorRunnable
    implements Runnable
{

    Audio217835TrackInfoErrorRunnable(Audio217835 audio217835)
    {
        activity = audio217835;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed, but dialog 2 is not shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio217835 activity;
}
