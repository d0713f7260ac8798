package com.MiviVan;

import android.widget.Toast;

/**
 * Closes the wait dialog and reports that the track info could not be retrieved.
 */
final class UnableToGetTrackInfoTask implements Runnable
{
	final Audio217787 outer;

	UnableToGetTrackInfoTask(Audio217787 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Only dialog 3 is closed; no track info fields change.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
