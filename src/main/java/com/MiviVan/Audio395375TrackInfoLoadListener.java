/*
 * Routes one StreamInfoTask2 load outcome for Audio395375. Metadata goes with the AudioItem fixed
 * at construction to showTrackInfo, and some error text goes to lastBadHtml.
 */
package com.MiviVan;

final class Audio395375TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
  Audio395375TrackInfoLoadListener(Audio395375 audio395375, AudioItem audioitem) {
    outer = audio395375;
    item = audioitem;
  }

  @Override
  public final void onLoaded(StreamMetadata streammetadata) {
    outer.showTrackInfo(item, streammetadata);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 keep the stream URL; other codes leave lastBadHtml as it was.
    if (i == -3 || i == -1) {
      outer.lastBadHtml = s;
    }
  }

  final Audio395375 outer;

  final AudioItem item;
}
