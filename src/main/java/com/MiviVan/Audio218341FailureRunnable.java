/*
 * Closes dialog 3 on the outer object, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio218341FailureRunnable
	implements Runnable
{
	final Audio218341 outer;
	
	Audio218341FailureRunnable(Audio218341 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		// 3: loading dialog
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
