package com.ellavo.mp3suaratokek;

final class Audio234835$18 implements Runnable {
   final AudioItem val$item;
   final Audio234835 this$0;

   Audio234835$18(Audio234835 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * Fallback path that shows only the item's title and description, with artist, album and year
    * left empty.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshButton();
      this.this$0.expandPlaylist();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshList();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
