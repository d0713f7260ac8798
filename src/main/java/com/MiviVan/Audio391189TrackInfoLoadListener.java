/*
 * Receives a StreamInfoTask2 load outcome for one AudioItem on behalf of Audio391189. Metadata
 * goes with the item to showTrackInfo, and error text may be kept in lastBadHtml.
 */
package com.MiviVan;

final class Audio391189TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener
{
 final Audio391189 activity;
 final AudioItem item;

 Audio391189TrackInfoLoadListener(Audio391189 paramAudio391189, AudioItem paramAudioItem)
 {
  this.activity = paramAudio391189;
  this.item = paramAudioItem;
 }

 /**
  * Example: code -3 with "abc" stores "abc"; code 0 stores nothing.
  */
 @Override
 public final void onError(String paramString, int paramInt)
 {
  // Only codes -3 and -1 keep the stream URL in lastBadHtml; other errors are ignored.
  if ((paramInt == -3) || (paramInt == -1)) {
   this.activity.lastBadHtml = paramString;
  }
 }

 @Override
 public final void onLoaded(StreamMetadata paramStreamMetadata)
 {
  this.activity.showTrackInfo(this.item, paramStreamMetadata);
 }

}
