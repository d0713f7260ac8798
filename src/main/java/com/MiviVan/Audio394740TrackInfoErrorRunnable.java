/*
 * Failure path for an Audio394740 track info lookup: dialog 3 is removed and a long toast is
 * shown; no trackInfo field changes.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio394740TrackInfoErrorRunnable implements Runnable
{
	final Audio394740 outer;

	Audio394740TrackInfoErrorRunnable(Audio394740 audio394740)
	{
		outer = audio394740;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
