package com.MiviVan;

final class Audio218357$16 implements StreamMetadataLoader.AudioLoadListener {
   final Audio218357 this$0;
   final AudioItem item;

   Audio218357$16(Audio218357 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      Audio218357.access$3300(this.this$0, this.item, metadata);
   }

   @Override
   public final void onStatus(String html, int code) {
      // Only codes -3 and -1 store the html; any other code leaves lastHtml unchanged.
      if(code == -3 || code == -1) {
         this.this$0.lastHtml = html;
      }

   }
}
