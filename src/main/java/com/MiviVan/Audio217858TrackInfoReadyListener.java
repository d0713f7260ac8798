/*
 * Turns a tag lookup result into Audio217858's track info dialog. It closes dialog 3, fills the
 * track info fields from the item and the TrackInfo, marks the info as showing and opens dialog 2.
 */
package com.MiviVan;

final class Audio217858TrackInfoReadyListener implements TrackInfoListener {
  final Audio217858 activity;

  final AudioItem item;
  
  Audio217858TrackInfoReadyListener(Audio217858 audio217858, AudioItem audioItem) {
    activity = audio217858;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);

    activity.trackInfoTitle = item.title;

    // With no track info, artist, album and year are blanked; title and description always come
    // from the item.
    if (ti != null) {
    	activity.trackInfoArtist = ti.artist;
        activity.trackInfoAlbum = ti.album;
        activity.trackInfoYear = ti.year;
      } else {
    	activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }

    // Always cleared, whether or not track info arrived.
    activity.trackInfoShoutcast = "";

    activity.trackInfoDescription = item.description;
    // Set once every field holds this item's values, just before dialog 2 opens.
    activity.showingTrackInfo = true;
  
    activity.showDialog(2);
  }
}
