package com.MiviVan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio391171 owner;
	
	TrackInfoErrorRunnable(Audio391171 owner)
	{
		this.owner = owner;
	}

	/**
	 * This only removes dialog 3 and shows a toast. Dialog 2 and the wake lock are untouched.
	 */
	@Override public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
