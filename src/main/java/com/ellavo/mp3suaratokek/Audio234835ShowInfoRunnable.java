package com.ellavo.mp3suaratokek;

final class Audio234835ShowInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio234835 owner;

   Audio234835ShowInfoRunnable(Audio234835 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Fallback path that shows only the item's title and description, with artist, album and year
    * left empty.
    */
   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.hideRefreshButton();
      owner.expandPlaylist();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshList();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
