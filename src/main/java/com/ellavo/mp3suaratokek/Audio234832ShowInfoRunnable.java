/*
 * Runnable that removes dialog 3 and the refresh spinner, fills audio's track info from the item
 * alone with artist, album, year and shoutcast empty, refreshes views and the info panel, then
 * shows dialog 2.
 */
package com.ellavo.mp3suaratokek;

final class Audio234832ShowInfoRunnable implements Runnable
{
 final Audio234832 audio;

 final AudioItem item;

 Audio234832ShowInfoRunnable(Audio234832 audio,AudioItem item)
 {
  this.audio=audio;
  this.item=item;
 }

 @Override
 public final void run()
 {
  audio.removeDialog(3);
  audio.hideRefreshSpinner();
  audio.trackInfoTitle=item.title;
  audio.trackInfoArtist="";
  audio.trackInfoAlbum="";
  audio.trackInfoYear="";
  audio.trackInfoShoutcast="";
  audio.trackInfoDescription=item.description;
  audio.updateTrackInfoViews();
  audio.showingTrackInfo=true;
  audio.updateInfoPanel();
  audio.showDialog(2);
 }
}
