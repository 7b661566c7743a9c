package com.ellavo.mp3suaratokek;

final class Audio234835$17 implements InfoCallback {
   final AudioItem val$item;
   final Audio234835 this$0;

   Audio234835$17(Audio234835 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * Fills the track info fields from the result, or with empty strings when info is null, then
    * refreshes the list and shows dialog 2.
    */
   @Override
   public final void onInfo(TrackInfo info) {
      // Dialog 3 is removed first so it is gone before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshButton();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshList();
      // Set before showDialog so code run while showing the dialog sees track info as shown.
      this.this$0.showingTrackInfo = true;
      this.this$0.expandPlaylist();
      this.this$0.showDialog(2);
   }
}
