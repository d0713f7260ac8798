/*
 * Runnable that reports a failed track info lookup on Audio216830 without showing the info dialog.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio216830TrackInfoErrorRunnable implements Runnable {

	final Audio216830 owner;

	Audio216830TrackInfoErrorRunnable(Audio216830 tracksList) {
		owner = tracksList;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
