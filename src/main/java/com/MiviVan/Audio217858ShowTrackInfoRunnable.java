/*
 * Runnable that shows Audio217858's track info dialog 2 for an item without tags, after closing
 * dialog 3.
 */
package com.MiviVan;

final class Audio217858ShowTrackInfoRunnable implements Runnable {
  final Audio217858 activity;

  final AudioItem item;
  
  Audio217858ShowTrackInfoRunnable(Audio217858 audio217858, AudioItem audioItem) {
    activity = audio217858;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Fallback with no track info: every tag field is blanked.
    activity.removeDialog(3);

    // Title and description still come from the item; only the tag fields are empty.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
