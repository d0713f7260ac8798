/*
 * Turns a tag lookup result into Audio218113's track info dialog. It copies artist, album and year
 * when a TrackInfo arrives and blanks them when it is null.
 */
package com.MiviVan;

final class Audio218113TrackInfoReadyListener
  implements TrackInfoListener
{
  final Audio218113 audio;
  final AudioItem item;

  Audio218113TrackInfoReadyListener(Audio218113 audioActivity, AudioItem audioItem)
  {
    this.audio = audioActivity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
    this.audio.removeDialog(3);

    // Title and description always come from the item, whatever the lookup returned.
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast is cleared on every result, even when tags arrived.
    this.audio.trackInfoShoutcast = "";

    this.audio.trackInfoDescription = this.item.description;

    // Set after all fields are filled, right before dialog 2 opens.
    this.audio.showingTrackInfo = true;

    this.audio.showDialog(2);
  }
}
