package com.MiviVan;

final class Audio217858$18 implements Runnable {
  final Audio217858 activity;

  final AudioItem item;
  
  Audio217858$18(Audio217858 audio217858, AudioItem audioItem) {
    activity = audio217858;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Fallback with no track info: every tag field is blanked, and access$5500 runs before the
    // fields are set.
    activity.removeDialog(3);

    Audio217858.access$5300(activity);
    Audio217858.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio217858.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
