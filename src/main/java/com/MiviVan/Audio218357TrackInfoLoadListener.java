/*
 * Reports one StreamInfoTask2 load result for the captured AudioItem back to Audio218357. Loaded
 * metadata goes to showTrackInfo with that item, and no dialog is handled here.
 */
package com.MiviVan;

final class Audio218357TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
   final Audio218357 this$0;
   final AudioItem item;

   Audio218357TrackInfoLoadListener(Audio218357 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata) {
      this.this$0.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 store the html; any other code leaves lastHtml unchanged.
      if(code == -3 || code == -1) {
         this.this$0.lastHtml = html;
      }

   }
}
