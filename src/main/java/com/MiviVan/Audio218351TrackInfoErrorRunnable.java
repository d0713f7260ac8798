/*
 * Failure handler of an Audio218351 track info request. No trackInfo field or flag on the activity
 * changes.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218351TrackInfoErrorRunnable implements Runnable
{
	final Audio218351 owner;

	Audio218351TrackInfoErrorRunnable(Audio218351 my)
	{
		owner = my;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
