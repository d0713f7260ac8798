/*
 * Failure handler of an Audio218116 track info request: it removes dialog 3, shows a long toast
 * and leaves the activity's info fields unchanged.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218116TrackInfoErrorRunnable
	implements Runnable
{
	final Audio218116 activity;
	Audio218116TrackInfoErrorRunnable(Audio218116 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Only dismisses dialog 3 and reports the failure. No info dialog opens.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
