/*
 * Failure handler of an Audio218359 track info request. It changes no trackInfo field or flag, and
 * only removes dialog 3 and reports the failure.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218359TrackInfoErrorRunnable implements Runnable {
	final Audio218359 this$0;
	
	Audio218359TrackInfoErrorRunnable(Audio218359 activity) {
	  this.this$0 = activity;
	}
	
	@Override
	public final void run() {
	  this.this$0.removeDialog(3);
	  // Dismisses dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
	  Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
