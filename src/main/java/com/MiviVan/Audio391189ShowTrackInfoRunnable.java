/*
 * Fills Audio391189's trackInfo fields from one AudioItem alone and shows dialog 2. Artist, album,
 * year and shoutcast are forced to empty strings, so no earlier track's values survive.
 */
package com.MiviVan;

final class Audio391189ShowTrackInfoRunnable implements Runnable
{
 final Audio391189 activity;
 final AudioItem item;

 Audio391189ShowTrackInfoRunnable(Audio391189 paramAudio391189, AudioItem paramAudioItem)
 {
  this.activity = paramAudio391189;
  this.item = paramAudioItem;
 }

 @Override
 public final void run()
 {
  // shows the item's own title and description without extra track info
  this.activity.removeDialog(3);
  // Same steps as Audio391189TrackInfoReadyListener with no track info.

  this.activity.trackInfoTitle = this.item.title;
  this.activity.trackInfoArtist = "";
  this.activity.trackInfoAlbum = "";
  this.activity.trackInfoYear = "";

  this.activity.trackInfoShoutcast = "";
  this.activity.trackInfoDescription = this.item.description;
  // Raised before showDialog(2), as in the listener path.
  this.activity.showingTrackInfo = true;
  this.activity.showDialog(2);
 }
}
