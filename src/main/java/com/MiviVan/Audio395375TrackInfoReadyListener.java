/*
 * Applies a TrackInfo lookup result to Audio395375 for the AudioItem fixed at construction,
 * writing title, artist, album, year, shoutcast and description before showingTrackInfo is raised.
 */
package com.MiviVan;

final class Audio395375TrackInfoReadyListener implements TrackInfoListener {
  Audio395375TrackInfoReadyListener(Audio395375 audio395375, AudioItem audioitem) {
    outer = audio395375;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before the fields are set; dialog 2 opens last, so it reads the new
    // values.
    outer.removeDialog(3);
    outer.trackInfoTitle = item.title;
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
      // Empty strings, not null, when no trackinfo arrived.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Shoutcast is emptied on both branches.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio395375 outer;

  final AudioItem item;
}
