package com.ellavo.mp3suaratokek;

/**
 * Load listener for one item: results go to the track info view, and failure codes keep the page
 * returned.
 */
final class Audio234835$16 implements AudioLoader.AudioLoadListener {
   final AudioItem val$item;
   final Audio234835 this$0;

   Audio234835$16(Audio234835 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackInfo2 result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      // Codes -3 and -1 store the HTML, falling through to default, which does nothing for the
      // other codes.
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }
}
