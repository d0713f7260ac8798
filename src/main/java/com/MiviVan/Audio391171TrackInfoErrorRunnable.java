/*
 * Failure handler of an Audio391171 track info request that replaces dialog 3 with a long toast.
 * No info field and no showingTrackInfo value changes.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio391171TrackInfoErrorRunnable implements Runnable
{
	final Audio391171 owner;
	
	Audio391171TrackInfoErrorRunnable(Audio391171 owner)
	{
		this.owner = owner;
	}

	/**
	 * This only removes dialog 3 and shows a toast. Dialog 2 is untouched.
	 */
	@Override public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
