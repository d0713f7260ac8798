/*
 * Runnable that shows Audio218113's track info dialog 2 for an item without tag data. It closes
 * dialog 3 first and fills the fields from the item alone.
 */
package com.MiviVan;

final class Audio218113ShowTrackInfoRunnable
  implements Runnable
{
  final Audio218113 audio;
  final AudioItem item;

  Audio218113ShowTrackInfoRunnable(Audio218113 audioActivity, AudioItem audioItem)
  {
    this.audio = audioActivity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);

    // Only the item's title and description are shown; all lookup fields are blank.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";

    this.audio.trackInfoDescription = this.item.description;

    // Set before showDialog(2), after every field is filled.
    this.audio.showingTrackInfo = true;

    this.audio.showDialog(2);
  }
}
