/*
 * Failure handler of an Audio218352 track info request: dialog 3 is removed and a long toast
 * reports the failure.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218352TrackInfoErrorRunnable implements Runnable {
	final Audio218352 owner;

	Audio218352TrackInfoErrorRunnable(Audio218352 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
