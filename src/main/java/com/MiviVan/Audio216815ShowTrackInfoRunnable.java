/*
 * Runnable that shows Audio216815's track info dialog (id 2) for an item without tag data. It
 * closes dialog 3 and the loading dialog, fills the track fields from the item, refreshes the
 * views, and then shows dialog 2.
 */
package com.MiviVan;

final class Audio216815ShowTrackInfoRunnable
  implements Runnable
{
  final Audio216815 audio;
  final AudioItem item;

  Audio216815ShowTrackInfoRunnable(Audio216815 paramAudio216815, AudioItem paramAudioItem)
  {
    this.audio = paramAudio216815;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the track info dialog with only the item's own title and description. All other fields
    // are blank.
    this.audio.removeDialog(3);
    this.audio.dismissLoadingDialog();
    // Here the dialog is prepared before the fields change, while the ready listener prepares it
    // after the views are refreshed.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The views are refreshed only after every field is set, and before the dialog opens.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
