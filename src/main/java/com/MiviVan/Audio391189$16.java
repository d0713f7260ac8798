package com.MiviVan;

final class StreamLoadListener implements StreamInfoTask2.AudioLoadListener
{
 final Audio391189 activity;
 final AudioItem item;

 StreamLoadListener(Audio391189 paramAudio391189, AudioItem paramAudioItem)
 {
  this.activity = paramAudio391189;
  this.item = paramAudioItem;
 }

 @Override
 public final void onError(String paramString, int paramInt)
 {
  // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
  if ((paramInt == -3) || (paramInt == -1)) {
   this.activity.lastBadHtml = paramString;
  }
 }

 @Override
 public final void onLoaded(StreamMetadata paramStreamMetadata)
 {
  Audio391189.access$3300(this.activity, this.item, paramStreamMetadata);
 }

}
