/*
 * Handles a track tag lookup result for Audio216815. It closes dialog 3 and the loading dialog,
 * fills the track info fields from the item and the TrackInfo, refreshes the views, marks the info
 * as showing and opens dialog 2.
 */
package com.MiviVan;

final class Audio216815TrackInfoReadyListener
  implements TrackInfoListener
{
  final Audio216815 audio;
  final AudioItem item;

  Audio216815TrackInfoReadyListener(Audio216815 paramAudio216815, AudioItem paramAudioItem)
  {
    this.audio = paramAudio216815;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    // The dialog with id 3 and the loading dialog are closed before the track info dialog with id
    // 2 is shown.
    this.audio.removeDialog(3);
    this.audio.dismissLoadingDialog();
    // The title comes from the item, even when the TrackInfo carries tags.
    this.audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // Blank values stop a previous track's details from appearing when no info is returned.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared, whatever info arrives.
    this.audio.trackInfoShoutcast = "";
    // The description is always the item's own.
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // Prepared after the views are refreshed and the flag is set, just before dialog 2 is shown.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
