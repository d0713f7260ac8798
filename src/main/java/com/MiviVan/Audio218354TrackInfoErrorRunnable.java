/*
 * Failure handler of an Audio218354 track info request. The trackInfo fields and showingTrackInfo
 * stay as they were, and a long toast reports the failure.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218354TrackInfoErrorRunnable implements Runnable
{
	final Audio218354 activity;

	Audio218354TrackInfoErrorRunnable(Audio218354 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed before the failure toast appears.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
