/*
 * Receives a StreamInfoTask2 load result for one Audio218113 item: metadata goes with the item to
 * showTrackInfo, and errors -3 or -1 store their text in lastInfoHtml.
 */
package com.MiviVan;

final class Audio218113TrackInfoLoadListener
  implements StreamInfoTask2.AudioLoadListener
{
  final Audio218113 audio;
  final AudioItem item;

  Audio218113TrackInfoLoadListener(Audio218113 audioActivity, AudioItem audioItem)
  {
    this.audio = audioActivity;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    // The item fixed at construction keeps the metadata tied to its entry.
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String result, int error)
  {
    // Only error codes -3 and -1 keep the result text; other failures leave lastInfoHtml
    // unchanged.
    if (error == -3 || error == -1) this.audio.lastInfoHtml = result;
  }
}
