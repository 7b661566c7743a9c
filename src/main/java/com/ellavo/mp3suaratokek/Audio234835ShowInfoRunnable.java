/*
 * Shows an Audio234835 screen's track info from the AudioItem alone. It closes the waiting dialog,
 * expands the playlist, sets artist, album, year and shoutcast to empty strings, refreshes the
 * list and opens TRACK_INFO_DIALOG.
 */
package com.ellavo.mp3suaratokek;

final class Audio234835ShowInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio234835 owner;

   Audio234835ShowInfoRunnable(Audio234835 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(Audio234835.GETTING_TRACK_INFO_DIALOG);
      owner.hideRefreshButton();
      owner.expandPlaylist();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshList();
      // Set just before showDialog, as in the other info paths.
      owner.showingTrackInfo = true;
      owner.showDialog(Audio234835.TRACK_INFO_DIALOG);
   }
}
