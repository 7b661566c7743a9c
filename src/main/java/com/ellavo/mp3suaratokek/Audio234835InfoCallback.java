/*
 * Does the same steps as Audio234833InfoCallback for an Audio234835 screen. It closes
 * GETTING_TRACK_INFO_DIALOG, copies title and description from the item and artist, album and year
 * from the TrackInfo, then refreshes the list, sets showingTrackInfo and opens TRACK_INFO_DIALOG.
 */
package com.ellavo.mp3suaratokek;

final class Audio234835InfoCallback implements InfoCallback {
   final AudioItem item;
   final Audio234835 owner;

   Audio234835InfoCallback(Audio234835 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackInfo info) {
      owner.removeDialog(Audio234835.GETTING_TRACK_INFO_DIALOG);
      owner.hideRefreshButton();
      owner.trackInfoTitle = item.title;
      if(info != null) {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshList();
      owner.showingTrackInfo = true;
      owner.expandPlaylist();
      owner.showDialog(Audio234835.TRACK_INFO_DIALOG);
   }
}
