/*
 * Failure path for an Audio395489 track info lookup: removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, without setting showingTrackInfo.
 */
package com.MiviVan;

import android.widget.Toast;

final
class Audio395489TrackInfoErrorRunnable implements Runnable
{
	final Audio395489
	audio;

	Audio395489TrackInfoErrorRunnable(Audio395489 audio)
		{ this.audio = audio; }

	/**
	 * Closes the dialog and shows a toast; the track info fields are left as they were.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
