/*
 * Forwards an AudioLoader result to its owner for the item it was created with.
 */
package com.ellavo.mp3suaratokek;

final class Audio234835LoadListener implements AudioLoader.AudioLoadListener {
   final AudioItem item;
   final Audio234835 owner;

   Audio234835LoadListener(Audio234835 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 result) {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Codes -3 and -1 store the returned HTML on the owner; every other code is ignored.
      switch(code) {
      case -3:
      case -1:
         owner.lastBadHtml = html;
      default:
      }
   }
}
