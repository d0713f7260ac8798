/*
 * Failure path for an Audio391189 track info lookup; it closes dialog 3 and toasts
 * unable_to_get_track_info without touching any trackInfo field or showingTrackInfo.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio391189TrackInfoErrorRunnable
  implements Runnable
{
  final Audio391189 activity;

  Audio391189TrackInfoErrorRunnable(Audio391189 paramAudio391189)
  {
    this.activity = paramAudio391189;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is dismissed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
