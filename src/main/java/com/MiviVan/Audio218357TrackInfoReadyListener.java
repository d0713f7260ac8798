/*
 * Completes a track info lookup for one AudioItem on Audio218357. Dialog 3 is removed, title and
 * description come from the item, and artist, album and year come from the TrackInfo when present.
 * Dialog 2 is shown after showingTrackInfo is set.
 */
package com.MiviVan;

final class Audio218357TrackInfoReadyListener implements TrackInfoListener {
   final Audio218357 this$0;
   final AudioItem item;

   Audio218357TrackInfoReadyListener(Audio218357 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTitle = this.item.title;
      // A null trackInfo blanks artist, album and year, so values from an earlier track don't
      // carry over.
      if(trackInfo != null) {
         // These are copied unchanged, so a null member of a present TrackInfo stays null on the
         // activity.
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is always cleared, with or without trackInfo.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
