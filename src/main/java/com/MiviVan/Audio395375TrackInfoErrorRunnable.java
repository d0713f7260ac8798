/*
 * Failure path for an Audio395375 track info lookup; it leaves the trackInfo fields and
 * showingTrackInfo exactly as they were.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio395375TrackInfoErrorRunnable implements Runnable {
  Audio395375TrackInfoErrorRunnable(Audio395375 audio395375) {
    outer = audio395375;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed before the message shows; 1 is Toast.LENGTH_LONG.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio395375 outer;
}
