/*
 * Failure handler for a track info request on Audio218346. It leaves the activity's trackInfo
 * fields untouched, removes dialog 3 and shows a long toast.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218346TrackInfoErrorRunnable implements Runnable {

	final Audio218346 this$0;

	Audio218346TrackInfoErrorRunnable(Audio218346 audio218346) {
		this.this$0 = audio218346;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3); // progress dialog
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
