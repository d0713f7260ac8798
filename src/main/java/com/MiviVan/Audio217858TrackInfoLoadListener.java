/*
 * Receives a StreamInfoTask2 load result for one Audio217858 item, passing the metadata with the
 * item to showTrackInfo and recording some error texts in lastBadHtml.
 */
package com.MiviVan;

final class Audio217858TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
  final Audio217858 activity;
  final AudioItem item;
  
  Audio217858TrackInfoLoadListener(Audio217858 audio217858, AudioItem audioItem) {
    activity = audio217858;
    item = audioItem;
  }
  
  @Override
  public final void onLoaded(StreamMetadata smd) {
    activity.showTrackInfo(item, smd);
  }

  @Override
  public final void onError(String error, int badIndex) {
    // Only -3 or -1 keep the error text in lastBadHtml; other indexes are ignored.
    if(badIndex==-3 || badIndex==-1)
      activity.lastBadHtml = error;
  }
}
