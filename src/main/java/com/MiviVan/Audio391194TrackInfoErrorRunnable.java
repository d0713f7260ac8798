/*
 * Failure path for an Audio391194 track info lookup; it shows unable_to_get_track_info as a long
 * toast and leaves the trackInfo fields and showingTrackInfo unchanged.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio391194TrackInfoErrorRunnable implements Runnable {
	final Audio391194 outer;

	Audio391194TrackInfoErrorRunnable(Audio391194 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so that it does not stay open after the failure message.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
