/*
 * Runnable for a failed track info lookup on Audio216815: it closes dialog 3 and shows a long
 * toast saying the info could not be loaded.
 */
package com.MiviVan;

import android.widget.Toast;

final class Audio216815TrackInfoErrorRunnable
  implements Runnable
{
  final Audio216815 audio;

  Audio216815TrackInfoErrorRunnable(Audio216815 paramAudio216815)
  {
    this.audio = paramAudio216815;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
