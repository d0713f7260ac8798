/*
 * Failure handler of an Audio218357 track info request: dialog 3 is removed and a toast reports
 * the failure. The trackInfo fields stay unchanged.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218357TrackInfoErrorRunnable implements Runnable {
   final Audio218357 this$0;

   Audio218357TrackInfoErrorRunnable(Audio218357 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
