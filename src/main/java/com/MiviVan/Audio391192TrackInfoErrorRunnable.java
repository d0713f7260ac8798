/*
 * Failure path for an Audio391192 track info lookup; dialog 2 is not shown, and showingTrackInfo
 * and the trackInfo fields are left untouched.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio391192TrackInfoErrorRunnable implements Runnable {

	final Audio391192 this$0;

	Audio391192TrackInfoErrorRunnable(Audio391192 audio391192) {
		this.this$0 = audio391192;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast reports the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
