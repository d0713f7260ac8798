/*
 * Shows Audio395375's track info dialog for one AudioItem without lookup data, producing the same
 * field state as Audio395375TrackInfoReadyListener given a null trackinfo.
 */
package com.MiviVan;

final class Audio395375ShowTrackInfoRunnable implements Runnable {
  Audio395375ShowTrackInfoRunnable(Audio395375 audio395375, AudioItem audioitem) {
    outer = audio395375;
    item = audioitem;
  }

  @Override
  public final void run() {
    // The same fields are filled without track info.
    outer.removeDialog(3);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Raised after all fields are set and before showDialog(2).
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio395375 outer;

  final AudioItem item;
}
