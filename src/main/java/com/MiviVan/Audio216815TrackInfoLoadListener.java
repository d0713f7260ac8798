/*
 * Receives the outcome of a StreamInfoTask2 metadata load for one Audio216815 item. On success it
 * passes the item and its metadata to showTrackInfo; on an error it may record the text in
 * lastBadHtml.
 */
package com.MiviVan;

final class Audio216815TrackInfoLoadListener
  implements StreamInfoTask2.AudioLoadListener
{
  final Audio216815 audio;
  final AudioItem item;

  Audio216815TrackInfoLoadListener(Audio216815 paramAudio216815, AudioItem paramAudioItem)
  {
    this.audio = paramAudio216815;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(StreamMetadata paramStreamMetadata)
  {
    // The item captured at construction goes back with the metadata, so the activity knows which
    // entry the result belongs to.
    this.audio.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error text, and all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
