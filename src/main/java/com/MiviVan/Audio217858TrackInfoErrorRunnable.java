/*
 * Runnable that reports a failed track info lookup on Audio217858 with a toast.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio217858TrackInfoErrorRunnable implements Runnable {
  final Audio217858 activity;
  
  Audio217858TrackInfoErrorRunnable(Audio217858 audio217858) {
    activity = audio217858;
  }
  
  @Override
  public final void run() {
    // Dialog 3 closes and a long toast appears instead of dialog 2.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
