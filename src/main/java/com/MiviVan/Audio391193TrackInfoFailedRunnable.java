/*
 * Failure path for an Audio391193 track info lookup: dialog 3 is removed and
 * unable_to_get_track_info is shown as a long toast.
 */
package com.MiviVan;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that the track info could not be retrieved.
 */
final class Audio391193TrackInfoFailedRunnable implements Runnable
{

	final Audio391193 owner;

	Audio391193TrackInfoFailedRunnable(Audio391193 row)
	{
		owner = row;
	}


	@Override
	public final void run()
	{
		// Unlike the success paths, this leaves the loading state and showingTrackInfo untouched.
		owner.removeDialog(3);
		// The owner serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
