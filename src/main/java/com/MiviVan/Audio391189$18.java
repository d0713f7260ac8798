package com.MiviVan;

final class ShowDefaultInfoTask implements Runnable
{
 final Audio391189 activity;
 final AudioItem item;

 ShowDefaultInfoTask(Audio391189 paramAudio391189, AudioItem paramAudioItem)
 {
  this.activity = paramAudio391189;
  this.item = paramAudioItem;
 }

 @Override
 public final void run()
 {
  // shows the item's own title and description without extra track info
  this.activity.removeDialog(3);
  // Same steps as TrackInfoCallbackListener with no track info, except that access$5500 runs
  // before the fields are set.
  Audio391189.access$5300(this.activity);
  Audio391189.access$5500(this.activity);

  this.activity.trackInfoTitle = this.item.title;
  this.activity.trackInfoArtist = "";
  this.activity.trackInfoAlbum = "";
  this.activity.trackInfoYear = "";

  this.activity.trackInfoShoutcast = "";
  this.activity.trackInfoDescription = this.item.description;
  Audio391189.access$5100(this.activity);
  this.activity.showingTrackInfo = true;
  this.activity.showDialog(2);
 }
}
