/*
 * Runnable that reports a failed track info lookup on Audio218113 by closing dialog 3 and showing
 * an error toast.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218113TrackInfoErrorRunnable
  implements Runnable
{
  final Audio218113 audio;

  Audio218113TrackInfoErrorRunnable(Audio218113 audioActivity)
  {
    this.audio = audioActivity;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Dialog 3 is closed before the toast; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
