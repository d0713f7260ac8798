/*
 * Shows Audio218357's track info dialog for an AudioItem with no lookup result. Dialog 3 is
 * removed and only the item's title and description fill the trackInfo fields. Then
 * showingTrackInfo is set and dialog 2 opens, after all assignments.
 */
package com.MiviVan;

final class Audio218357ShowTrackInfoRunnable implements Runnable {
   final Audio218357 this$0;
   final AudioItem item;

   Audio218357ShowTrackInfoRunnable(Audio218357 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTitle = this.item.title;
      // Only title and description are filled. The other fields are blanked so no earlier track's
      // details remain shown.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
