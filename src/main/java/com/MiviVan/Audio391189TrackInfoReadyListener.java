/*
 * Applies a TrackInfo result to Audio391189 for the AudioItem fixed at construction, writing all
 * six trackInfo fields, raising showingTrackInfo and then showing dialog 2.
 */
package com.MiviVan;

final class Audio391189TrackInfoReadyListener implements TrackInfoListener
{
 final Audio391189 activity;
 final AudioItem item;

 Audio391189TrackInfoReadyListener(Audio391189 paramAudio391189, AudioItem paramAudioItem)
 {
  this.activity = paramAudio391189;
  this.item = paramAudioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo paramTrackInfo)
 {
  // Dialog 3 is removed before dialog 2 is shown.
  this.activity.removeDialog(3);
  this.activity.trackInfoTitle = this.item.title;
  // Without track info the fields get empty strings, not null. Title and description always come
  // from the item.
  if (paramTrackInfo != null) {
   this.activity.trackInfoArtist = paramTrackInfo.artist;
   this.activity.trackInfoAlbum = paramTrackInfo.album;
   this.activity.trackInfoYear = paramTrackInfo.year;
  } else {
   this.activity.trackInfoArtist = "";
   this.activity.trackInfoAlbum = "";
   this.activity.trackInfoYear = "";
  }
  // Shoutcast is emptied on both branches.
  this.activity.trackInfoShoutcast = "";
  this.activity.trackInfoDescription = this.item.description;
  // Set after every field and before showDialog(2), so the dialog is opened only once the new
  // values are in place.
  this.activity.showingTrackInfo = true;
  this.activity.showDialog(2);
 }
}
