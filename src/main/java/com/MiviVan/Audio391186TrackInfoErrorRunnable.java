/*
 * Failure path for an Audio391186 track info lookup; it touches neither the trackInfo fields nor
 * showingTrackInfo, so earlier values stay as they were.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio391186TrackInfoErrorRunnable implements Runnable
{
    final Audio391186 owner;

    Audio391186TrackInfoErrorRunnable(Audio391186 audio391186)
    {
        owner = audio391186;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed first, then a long toast reports the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
